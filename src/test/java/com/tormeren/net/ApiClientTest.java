package com.tormeren.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    interface Api {
        @GET("http://api.example/android/v1/firmwares")
        Observable<BaseResponse<String>> firmwares();
    }

    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath());
            String json = exchange.getRequestURI().getPath().endsWith("firmwares")
                    ? "{\"state\":3,\"msg\":\"unknown device\"}" : "{}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(ApiClient.SERVER_PROPERTY);
    }

    private BaseResponseObserver<BaseResponse<String>> recorder() {
        return new BaseResponseObserver<BaseResponse<String>>() {
            @Override
            public void onSuccess(BaseResponse<String> response) {
                calls.add("success");
            }

            @Override
            public void onFailure(String msg, int code) {
                calls.add("failure " + code + " " + msg);
            }

            @Override
            public void onLoading(boolean loading) {
                calls.add("loading " + loading);
            }

            @Override
            public void onFinish(boolean success) {
                calls.add("finish " + success);
            }
        };
    }

    @Test
    public void absoluteUrlGoesToTheConfiguredServerAndAnErrorStateFails() {
        ApiClient.getInstance().getRetrofit().create(Api.class).firmwares().blockingSubscribe(recorder());

        assertEquals(List.of("/android/v1/firmwares"), received);
        assertEquals(List.of("loading true", "failure 3 unknown device", "loading false", "finish false"), calls);
    }

    @Test
    public void noAnswerFailsWithCodeMinusOne() {
        server.stop(0);

        ApiClient.getInstance().getRetrofit().create(Api.class).firmwares().blockingSubscribe(recorder());

        assertEquals("failure -1", calls.get(1).substring(0, 10));
        assertEquals(List.of("loading false", "finish false"), calls.subList(2, 4));
    }
}
