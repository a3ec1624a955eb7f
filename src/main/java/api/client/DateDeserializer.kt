/*
 * Converts Gson string values of the form yyyy-MM-dd HH:mm:ss into Dates, reading them as clock
 * times in the fixed GMT+5 zone. Text that does not parse yields null after a message on stderr.
 */
package api.client

import android.annotation.SuppressLint
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class DateDeserializer : JsonDeserializer<Date> {

    @SuppressLint("SimpleDateFormat")
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): Date? {

        val dateAsString = json.asString

        var date: Date? = null

        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The quoted
        // separators must match literally.
        val dateFormat = SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss")
        dateFormat.timeZone = TimeZone.getTimeZone("GMT+5")
        try {
            date = dateFormat.parse(dateAsString)
        } catch (e: ParseException) {
            System.err.println(String.format("Failed to parse Date due to: %s", e))
        }
        return date
    }

}
