/*
 * Stand-in for the vendor's cloud: the endpoints, one route each, answering from the seed data and
 * what was uploaded. Each screen's endpoints are grouped under its name.
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Routes {

    static byte[] picture(int rgb) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private Routes() {
    }

    static void install(CloudServer cloud) {
        // Pictures the seed names: /files/NAME.png, one solid colour each
        for (JsonElement name : cloud.seed("pictures")) {
            // The colour is taken from the name's hash code, so each name always gives the same
            // 64-by-64 PNG, a placeholder rather than the real picture.
            cloud.file("/files/" + name.getAsString() + ".png", picture(name.getAsString().hashCode()));
        }
        // Firmware match: the files of the firmware releases (the releases: under "Float window")
        for (JsonElement firmware : cloud.seed("firmwares")) {
            JsonObject f = firmware.getAsJsonObject();
            // The URL's host or {cloud} prefix is cut off so the key matches the request path, and
            // what is served is a short UTF-8 text naming the version rather than a firmware
            // image.
            cloud.file(f.get("url").getAsString().replaceFirst("^(\\{cloud\\}|https?://[^/]+)", ""),
                    ("firmware " + f.get("version").getAsString()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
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
                if (!g.has("cat_id") || g.get("cat_id").getAsInt() == cat) {
                    inCat.add(g);
                }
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
        // Community feed and a game's articles
        cloud.route("/android/v1/community/articles", (c, r) -> {
            JsonArray articles = new JsonArray();
            for (JsonElement article : c.collection("articles")) {
                JsonObject a = article.getAsJsonObject();
                if (!r.params.containsKey("cat_id")
                        || (a.has("cat_id") && a.get("cat_id").getAsString().equals(r.params.get("cat_id")))) {
                    articles.add(a);
                }
            }
            return CloudServer.ok(CloudServer.page(articles, CloudServer.intParam(r, "page", 1),
                    CloudServer.intParam(r, "page_size", 10)));
        });
        // Device page: the official configs a game gets when it is added
        cloud.route("/android/v1/configs", (c, r) -> {
            for (JsonElement game : c.collection("official_configs")) {
                JsonObject o = game.getAsJsonObject();
                if (o.get("package").getAsString().equals(r.params.get("package"))) {
                    return CloudServer.ok(o.get("configs"));
                }
            }
            return CloudServer.fail(1, "no configs for " + r.params.get("package"));
        });
        // Float window over a game: game strategy, behaviour reports, phone data, firmwares
        cloud.route("/apiv3_2.php?action=get_game_strategy_data", (c, r) -> {
            String game = JsonParser.parseString(r.params.get("data")).getAsJsonObject().get("package_name").getAsString();
            JsonObject answer = new JsonObject();
            for (JsonElement strategy : c.collection("game_strategies")) {
                if (strategy.getAsJsonObject().get("package_name").getAsString().equals(game)) {
                    answer.addProperty("err", 0);
                    answer.add("data", strategy);
                    return answer;
                }
            }
            answer.addProperty("err", 1);
            answer.addProperty("action", "no strategy for " + game);
            return answer;
        });
        cloud.route("/pandora/android_behavior", (c, r) -> keep(c, "behaviors", r));
        cloud.route("/API/androidData", (c, r) -> keep(c, "android_data", r));
        cloud.route("/android/v1/firmwares", (c, r) -> {
            JsonArray releases = new JsonArray();
            for (JsonElement firmware : c.collection("firmwares")) {
                // A model's releases, newest first; the absolute type after "_" is not told apart
                if (firmware.getAsJsonObject().get("type").getAsString().equals(String.valueOf(r.params.get("type")).split("_")[0])) {
                    releases.add(firmware);
                }
            }
            return CloudServer.ok(releases);
        });
        // Config cloud sync: the user's configs of each game, by id
        cloud.route("/android/v1/cloud_configs", (c, r) -> {
            JsonArray list = new JsonArray();
            for (JsonElement config : c.collection("cloud_configs")) {
                JsonObject o = config.getAsJsonObject();
                if (o.get("package_name").getAsString().equals(r.params.get("package_name"))) {
                    JsonObject row = o.deepCopy();
                    row.remove("config");
                    list.add(row);
                }
            }
            return CloudServer.ok(list);
        });
        cloud.route("/android/v1/cloud_configs/download", (c, r) -> {
            for (JsonElement config : c.collection("cloud_configs")) {
                if (config.getAsJsonObject().get("id").getAsInt() == CloudServer.intParam(r, "id", -1)) {
                    return CloudServer.ok(config.getAsJsonObject().get("config"));
                }
            }
            return CloudServer.fail(1, "no config " + r.params.get("id"));
        });
        cloud.route("/android/v1/cloud_configs/upload", (c, r) -> {
            JsonArray configs = c.collection("cloud_configs");
            for (JsonElement upload : JsonParser.parseString(r.params.get("configs")).getAsJsonArray()) {
                JsonObject o = upload.getAsJsonObject();
                o.addProperty("package_name", r.params.get("package_name"));
                JsonObject same = null;
                for (JsonElement config : configs) {
                    JsonObject old = config.getAsJsonObject();
                    if (old.get("package_name").equals(o.get("package_name")) && old.get("title").equals(o.get("title"))) {
                        same = old;
                    }
                }
                if (same != null) {
                    same.add("version", o.get("version"));
                    same.add("config", o.get("config"));
                } else {
                    o.addProperty("id", nextId(configs));
                    configs.add(o);
                }
            }
            return CloudServer.ok(JsonNull.INSTANCE);
        });
        cloud.route("/android/v1/cloud_configs/delete", (c, r) -> {
            JsonArray deleted = new JsonArray();
            for (String id : r.params.get("ids").split(",")) {
                JsonArray configs = c.collection("cloud_configs");
                for (int i = configs.size() - 1; i >= 0; i--) {
                    if (configs.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                        deleted.add(configs.remove(i).getAsJsonObject().get("id"));
                    }
                }
            }
            return CloudServer.ok(deleted);
        });
        cloud.route("/android/v1/cloud_configs/share", (c, r) -> {
            JsonArray shared = c.collection("shared_configs");
            JsonObject o = JsonParser.parseString(r.params.get("config")).getAsJsonObject();
            o.addProperty("package_name", r.params.get("package_name"));
            o.addProperty("id", String.valueOf(nextId(shared)));
            shared.add(o);
            JsonObject result = new JsonObject();
            result.add("id", o.get("id"));
            return CloudServer.ok(result);
        });
    }

    private static JsonElement keep(CloudServer cloud, String collection, CloudServer.Request r) {
        JsonObject record = new JsonObject();
        r.params.forEach(record::addProperty);
        cloud.collection(collection).add(record);
        return CloudServer.ok(JsonNull.INSTANCE);
    }

    /** One more than the largest id in the collection. */
    private static int nextId(JsonArray collection) {
        int max = 0;
        for (JsonElement e : collection) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }
}
