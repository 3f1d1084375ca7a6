// Stand-in for the app's booking server (the real one can't be had): a small HTTP server on com.sun.net.httpserver answering every call of interfaces.Api from stubs/server/booking-data.json.
package bookingserver

import com.google.gson.*
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.*
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.*
import java.time.format.DateTimeFormatter

class Station(val city: String, val code: String)
class Template(val name: String, val pnr: String, val from: String, val to: String, val departure: String, val minutes: Long, val seats: Int,
               val fare: Double, val fareInfant: Double, val mmmpCashLimit: Long, val mmmpCashback: Long, val mmmpCashbackValidity: Int, val days: List<Long>)
class Seed(val amount: Double, val createdDaysAgo: Long, val expiresInDays: Long, val message: String)
class User(val id: Long, val type: Int, val commission: Double, val name: String, val email: String, val mobile: String,
           val password: String, var wallet: Double, val mmmps: List<Seed>)
class Data(val stations: List<Station>, val sliders: List<String>, val flights: List<Template>, val users: List<User>)

class Flight(val id: Long, val name: String, val sourceName: String, val sourceCode: String, val sourceTime: String,
             val destinationName: String, val destinationCode: String, val destinationTime: String, val seatsCount: Int, var seatsAvailable: Int,
             val pnr: String, val bookingCloseTime: String, val fare: Double, val fareInfant: Double,
             val mmmpCashLimit: Long, val mmmpCashback: Long, val mmmpCashbackValidity: Int)
class Credit(val id: Long, var amount: Double, val createdOn: String, var updateOn: String, val expiresOn: String, val message: String)
class Passenger(val id: Int, val name: String?, val age: Int, @SerializedName("isMale") val isMale: Boolean, @SerializedName("isAdult") val isAdult: Boolean)
class Ticket(val userId: Long, val uniqueId: String, val transactionId: String, val bookingDate: String, val flight: Flight, val passengers: List<Passenger>)

private val F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun at(days: Long = 0) = LocalDateTime.now().plusDays(days).format(F)

// A refusal is error("<why, for the user>"), answered with status 0.
class BookingServer {
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls().create()
    private val data = gson.fromJson(File("stubs/server/booking-data.json").readText(), Data::class.java)
    private val users = data.users.toMutableList()
    private val transactions = mutableMapOf<String, Long>()
    private val booked = mutableListOf<Ticket>()
    private val flights = data.flights.flatMap { t -> t.days.map { t to it } }.mapIndexed { i, (t, d) ->
        fun city(code: String) = data.stations.first { it.code == code }.city
        val dep = LocalDate.now().plusDays(d).atTime(LocalTime.parse(t.departure))
        Flight(i + 1L, t.name, city(t.from), t.from, dep.format(F), city(t.to), t.to, dep.plusMinutes(t.minutes).format(F), t.seats, t.seats,
            "%s%03d".format(t.pnr, i + 1), dep.minusHours(1).format(F), t.fare, t.fareInfant, t.mmmpCashLimit, t.mmmpCashback, t.mmmpCashbackValidity)
    }
    private val credits = users.associateTo(mutableMapOf()) { u ->
        u.id to u.mmmps.mapIndexedTo(mutableListOf()) { i, s -> Credit(u.id * 100 + i, s.amount, at(-s.createdDaysAgo), at(-s.createdDaysAgo), at(s.expiresInDays), s.message) }
    }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> synchronized(this@BookingServer) { handle(ex) } }
    }
    val port: Int get() = server.address.port
    val tickets: List<Ticket> get() = synchronized(this) { booked.toList() }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    // A payment gateway's notice: credits the wallet of the user who asked for that transaction id, once.
    @Synchronized fun paymentNotice(transactionID: String, amount: Double) {
        val id = transactions.remove(transactionID) ?: return
        users.first { it.id == id }.wallet += amount
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val p = params(ex.requestURI.rawQuery) + params(String(ex.requestBody.readBytes()))
        val out = try {
            mapOf("status" to 1, "message" to "Success", "result" to answer(path, p))
        } catch (e: Exception) {
            mapOf("status" to 0, "message" to ((e as? IllegalStateException)?.message ?: "Bad request"), "result" to null)
        }
        val body = gson.toJson(out).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun params(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2).map { x -> URLDecoder.decode(x, "UTF-8") }
        kv[0] to kv.getOrElse(1) { "" }
    }

    private fun answer(path: String, p: Map<String, String>): Any = when (path) {
        "sliders" -> data.sliders.map { mapOf("name" to it) }
        "stations" -> data.stations
        "flights" -> {
            fun code(k: String) = p[k].orEmpty().substringAfterLast(", ").trim()
            flights.filter {
                it.sourceCode == code("source") && it.destinationCode == code("destination") &&
                    it.sourceTime.startsWith(p["date"] + " ") && it.seatsAvailable >= (p["adults"]?.toIntOrNull() ?: 1)
            }
        }
        "sign_in" -> {
            val (name, password) = fields(p, "username", "password")
            json(users.find { (it.email.equals(name, true) || it.mobile == name) && it.password == password } ?: error("Wrong email, mobile or password"))
        }
        "sign_up" -> {
            val (name, email, mobile, password) = fields(p, "name", "email", "mobile", "password")
            if (users.any { it.email.equals(email, true) || it.mobile == mobile }) error("This email or mobile is already registered")
            val u = User(users.maxOf { it.id } + 1, 0, 0.0, name, email, mobile, password, 0.0, emptyList())
            users += u
            credits[u.id] = mutableListOf()
            json(u)
        }
        "user" -> json(user(p))
        "wallet" -> user(p).let { mapOf("wallet_balance" to it.wallet, "mmmp_balance" to valid(it).sumOf { c -> c.amount }, "mmmps" to credits[it.id]) }
        "transaction" -> "TXN${System.currentTimeMillis()}${transactions.size}".also { transactions[it] = user(p).id }
        "flight_book" -> book(p)
        "ticket_print" -> html(booked.find { it.userId == user(p).id && "${it.flight.id}" == p["flight_id"] && it.uniqueId == p["unique_id"] } ?: error("Ticket not found"))
        "tickets" -> user(p).let { u -> booked.filter { it.userId == u.id } }.reversed().drop(p["offset"]?.toIntOrNull() ?: 0).take(15).map { t ->
            val o = mapOf("unique_id" to t.uniqueId, "booking_date" to t.bookingDate, "booking_status" to "Booked", "passengers" to t.passengers)
            gson.toJsonTree(o).asJsonObject.apply { gson.toJsonTree(t.flight).asJsonObject.entrySet().forEach { (k, v) -> add("flight_$k", v) } }
        }
        else -> error("Unknown request")
    }

    private fun fields(p: Map<String, String>, vararg keys: String) =
        keys.map { p[it].orEmpty().trim() }.also { f -> if (f.any { it.isEmpty() }) error("Please fill in all the fields") }
    private fun user(p: Map<String, String>) = users.find { "${it.id}" == p["user_id"] } ?: error("Unknown user")
    private fun json(u: User) = mapOf("id" to u.id, "type" to u.type, "commission" to u.commission, "name" to u.name, "email" to u.email, "mobile" to u.mobile)
    private fun valid(u: User) = credits[u.id].orEmpty().filter { it.expiresOn > at() && it.amount > 0 }.sortedBy { it.expiresOn }

    private fun book(p: Map<String, String>): String {
        val u = user(p)
        val f = flights.find { "${it.id}" == p["flight_id"] } ?: error("Unknown flight")
        val ps = runCatching { gson.fromJson(p["passengers"], Array<Passenger>::class.java).toList() }.getOrNull()
        if (ps.isNullOrEmpty() || ps.any { it.name.isNullOrBlank() }) error("Please enter the passengers' details")
        val adults = ps.count { it.isAdult }
        if (f.seatsAvailable < adults) error("Not enough seats available on this flight")
        var discount = minOf(adults * f.mmmpCashLimit.toDouble(), valid(u).sumOf { it.amount })
        val charge = adults * f.fare + (ps.size - adults) * f.fareInfant - discount + if (u.type == 1) u.commission * adults else 0.0
        if (u.wallet < charge) error("Insufficient wallet balance")
        u.wallet -= charge
        f.seatsAvailable -= adults
        for (c in valid(u)) {
            val d = minOf(c.amount, discount)
            if (d > 0) { c.amount -= d; c.updateOn = at(); discount -= d }
        }
        booked += Ticket(u.id, "MMMP${100001 + booked.size}", p["transaction_id"].orEmpty(), at(), f, ps)
        return booked.last().uniqueId
    }

    private fun html(t: Ticket): String {
        val f = t.flight
        val rows = t.passengers.joinToString("") {
            "<tr><td>${it.name!!.replace("&", "&amp;").replace("<", "&lt;")}</td><td>${it.age} ${if (it.isAdult) "Years" else "Months"}</td>" +
                "<td>${if (it.isMale) "Male" else "Female"}</td></tr>"
        }
        return "<html><body><h2>${f.name}</h2><p>PNR: ${f.pnr}<br>Booking date: ${t.bookingDate}</p>" +
            "<p>${f.sourceName} (${f.sourceCode}) ${f.sourceTime} &rarr; ${f.destinationName} (${f.destinationCode}) ${f.destinationTime}</p>" +
            "<table border=\"1\"><tr><th>Name</th><th>Age</th><th>Gender</th></tr>$rows</table></body></html>"
    }
}
