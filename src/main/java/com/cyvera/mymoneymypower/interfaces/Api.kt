/*
 * Declares the server's endpoints as Retrofit calls that come back as RxJava Observables of
 * ApiModel, which Functions.apiCall subscribes to. GET parameters travel in the query string and
 * POSTs as form fields. request builds a new Retrofit client on every call and reads api.url each
 * time, so the address can change between requests.
 */
package com.cyvera.mymoneymypower.interfaces

import com.cyvera.mymoneymypower.models.ApiModel
import com.cyvera.mymoneymypower.models.FlightModel
import com.cyvera.mymoneymypower.models.SliderModel
import com.cyvera.mymoneymypower.models.StationModel
import com.cyvera.mymoneymypower.models.TicketModel
import com.cyvera.mymoneymypower.models.UserModel
import com.cyvera.mymoneymypower.models.WalletModel

import io.reactivex.Observable

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The booking server. Its address is the system property "api.url", loopback by default.
 */
interface Api {

    @GET("sliders")
    fun sliders(): Observable<ApiModel<ArrayList<SliderModel>>?>

    @GET("stations")
    fun stations(): Observable<ApiModel<ArrayList<StationModel>>?>

    /**
     * All four values go into the query string exactly as given; the tests pass the date as
     * yyyy-MM-dd and each station as its city and code joined by a comma.
     */
    @GET("flights")
    fun flights(@Query("source") source: String, @Query("destination") destination: String,
                @Query("date") date: String, @Query("adults") adults: Int): Observable<ApiModel<ArrayList<FlightModel>>?>

    @FormUrlEncoded
    @POST("sign_in")
    fun signIn(@Field("username") username: String, @Field("password") password: String): Observable<ApiModel<UserModel>?>

    @FormUrlEncoded
    @POST("sign_up")
    fun signUp(@Field("name") name: String, @Field("email") email: String,
               @Field("mobile") mobile: String, @Field("password") password: String): Observable<ApiModel<UserModel>?>

    @GET("user")
    fun user(@Query("user_id") userID: Long): Observable<ApiModel<UserModel>?>

    @GET("wallet")
    fun wallet(@Query("user_id") userID: Long): Observable<ApiModel<WalletModel>?>

    /**
     * Its string result serves as a transaction ID that a later payment notice names, as
     * AccountTest does before booking.
     */
    @FormUrlEncoded
    @POST("transaction")
    fun transaction(@Field("user_id") userID: Long): Observable<ApiModel<String>?>

    /**
     * passengers is one form field holding a JSON array, which the tests build with Gson; bookings
     * paid from the wallet send an empty transaction_id.
     */
    @FormUrlEncoded
    @POST("flight_book")
    fun flightBook(@Field("user_id") userID: Long, @Field("flight_id") flightID: Long,
                   @Field("passengers") passengers: String, @Field("transaction_id") transactionID: String): Observable<ApiModel<String>?>

    @GET("ticket_print")
    fun ticketPrint(@Query("user_id") userID: Long, @Query("flight_id") flightID: Long,
                    @Query("unique_id") uniqueID: String): Observable<ApiModel<String>?>

    /**
     * offset picks where the page starts; the tests see pages of 15.
     */
    @GET("tickets")
    fun tickets(@Query("user_id") userID: Long, @Query("offset") offset: Long): Observable<ApiModel<ArrayList<TicketModel>>?>

    companion object {
        // Retrofit needs a base URL ending in "/" for the relative paths above to resolve under
        // it, and the default keeps that.
        fun request(): Api = Retrofit.Builder()
            .baseUrl(System.getProperty("api.url", "http://127.0.0.1:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Api::class.java)
    }
}
