/*
 * Stand-in for the vendor's cloud: the endpoints, one route each, answering from the seed data and
 * what was uploaded. Each screen's endpoints are grouped under its name.
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

final class Routes {

    private Routes() {
    }

    static void install(CloudServer cloud) {
        // Main screen
        cloud.route("/android/v1/app_start", (c, r) -> {
            JsonObject record = new JsonObject();
            r.params.forEach(record::addProperty);
            c.collection("app_starts").add(record);
            return CloudServer.ok(JsonNull.INSTANCE);
        });
        // Games of a category
        cloud.route("/android/v1/games", (c, r) -> {
            JsonArray inCat = new JsonArray();
            int cat = CloudServer.intParam(r, "cat_id", 0);
            for (JsonElement game : c.collection("games")) {
                JsonObject g = game.getAsJsonObject();
                if (!g.has("cat_id") || g.get("cat_id").getAsInt() == cat) inCat.add(g);
            }
            return CloudServer.ok(CloudServer.page(inCat, CloudServer.intParam(r, "page", 1),
                    CloudServer.intParam(r, "page_size", 15)));
        });
        // Community category of a game
        cloud.route("/android/v1/community/game_cat", (c, r) -> {
            for (JsonElement cat : c.collection("community_game_cats")) {
                JsonObject o = cat.getAsJsonObject();
                if (o.has("package_name") && o.get("package_name").getAsString().equals(r.params.get("package_name"))) {
                    return CloudServer.ok(o);
                }
            }
            return CloudServer.fail(1, "no community for " + r.params.get("package_name"));
        });
    }
}
