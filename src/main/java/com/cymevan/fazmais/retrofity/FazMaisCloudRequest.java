/*
 * Retrofit declaration of the cloud endpoints, most of which return their body as a String call.
 * Paths starting with "/" resolve against the host root of the base URL, dropping any path in it.
 * getFiles instead streams a raw body from a caller-supplied path.
 */
package com.cymevan.fazmais.retrofity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface FazMaisCloudRequest {

    @GET("/appfacil/verificar_atualizacao_fazmais.php")
    Call<String> checkAtualization();

    @GET("/appfacil/teste_conexao.php")
    Call<String> connectionTest();

    /**
     * This shares download.php with download below. Only the query parameter sent, coddownload or
     * serial, tells the two requests apart.
     */
    @GET("/appfacil/download.php")
    Call<String> disableDownload(@Query("coddownload") String codDownload);

    @GET("/appfacil/download.php")
    Call<String> download(@Query("serial") String serial);

    @GET("/appfacil/downloaderro.php")
    Call<String> downloadErro(@Query("cod") String cod);

    @GET("/appfacil/ler_update_fazmais.php")
    Call<String> getBootLoader(@Query("VersaoUpdate") String versaoUpdate);

    @GET("{fullUrl}")
    @Streaming
    Call<ResponseBody> getFiles(@Path(value = "fullUrl", encoded = true) String urlBase);

    /**
     * dados travels as a query parameter, so the whole payload goes in the URL rather than in a
     * request body.
     */
    @GET("/appfacil/sincronismo.php")
    Call<String> synchronize(@Query("serial") String serial,
                             @Query("dados") String dados);

    @GET("/appfacil/atualizar_versao.php")
    Call<String> updateInterfaceVersion(@Query("serial") String serial,
                                      @Query("versao") String versao);

}
