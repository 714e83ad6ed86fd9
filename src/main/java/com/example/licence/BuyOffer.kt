package com.example.licence

import org.json.JSONObject
import java.util.Locale

/**
 * The sale button, filled by the server: the price, its currency, and whether buying is open.
 */
data class BuyOffer(val price: Double, val currency: String, val available: Boolean, val unavailableMessage: String = "") {
    /** The price line the button shows: "5 BDT" for 5.00 BDT, "5.50 BDT" otherwise. */
    fun label(): String {
        val number = if (price % 1.0 == 0.0) String.format(Locale.US, "%,d", price.toLong()) else String.format(Locale.US, "%,.2f", price)
        return "$number $currency"
    }

    /** The offer as JSON, in the shape [fromJson] reads back. */
    fun toJson(): String = JSONObject()
        .put("price", price)
        .put("currency", currency)
        .put("available", available)
        .put("unavailable_message", unavailableMessage)
        .toString()

    companion object {
        fun from(json: JSONObject?): BuyOffer? {
            json ?: return null
            if (!json.has("price")) return null
            return BuyOffer(
                json.optDouble("price", 0.0),
                json.optString("currency", "BDT").ifBlank { "BDT" },
                json.optBoolean("available", false),
                json.optString("unavailable_message").takeIf { it != "null" }.orEmpty(),
            )
        }

        fun fromJson(json: String?): BuyOffer? =
            json?.let { runCatching { from(JSONObject(it)) }.getOrNull() }
    }
}
