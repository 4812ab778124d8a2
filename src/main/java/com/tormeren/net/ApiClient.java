/*
 * Lazily builds one Retrofit with Gson conversion and RxJava2 call adapters. Its OkHttp
 * interceptor rewrites the scheme, host and port of each request to the server named by the system
 * property at that moment. Path and query are kept, so the absolute paths in the API interfaces
 * reach the same endpoints on whichever server is set.
 */
package com.tormeren.net;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit of the app. Every request, absolute URLs in the API interfaces included,
 * goes to the server named by the system property {@value #SERVER_PROPERTY}.
 */
public class ApiClient {

    public static final String SERVER_PROPERTY = "tormeren.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";

    private static volatile ApiClient instance;

    private final Retrofit retrofit;

    private ApiClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(toServer(chain.request())))
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(server())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * Double-checked locking on the volatile field builds only one instance, and later calls skip
     * the lock.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    private static HttpUrl server() {
        // A malformed property value makes HttpUrl.get throw IllegalArgumentException.
        return HttpUrl.get(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
    }

    private static Request toServer(Request request) {
        // The property is read per request, so changing it after the client exists still redirects
        // calls. The port comes from the new URL, or from its scheme's default.
        HttpUrl server = server();
        HttpUrl url = request.url().newBuilder()
                .scheme(server.scheme())
                .host(server.host())
                .port(server.port())
                .build();
        return request.newBuilder().url(url).build();
    }
}
