package com.cymevan.fazmais.retrofity;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit clients of the server requests. The server is the one setting below: the
 * system property "fazmais.server", read on each call, or this machine's port 8080.
 */
public class RetrofityGenerator {

    private static final String SERVER_PROPERTY = "fazmais.server";
    private static final String DEFAULT_SERVER = "http://localhost:8080/";

    /**
     * The scalars converter turns the plain text answers into the Call<String> results.
     */
    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
