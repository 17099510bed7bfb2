/*
 * Holds a to-do entry and converts it to and from org.json objects, so a list of entries can be
 * stored as one JSON array string. serializeList writes that string, and parseList reads it back
 * through fromJson. Any missing key is filled with the same default the constructor uses.
 */
package com.example.data.model

import org.json.JSONArray
import org.json.JSONObject

data class ActionItem(
    val id: String,
    val task: String,
    val assignee: String = "Me",
    val priority: String = "HIGH",
    val isCompleted: Boolean = false,
    val dueDate: String = "Today"
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("task", task)
        json.put("assignee", assignee)
        json.put("priority", priority)
        json.put("isCompleted", isCompleted)
        json.put("dueDate", dueDate)
        return json
    }

    companion object {
        fun fromJson(obj: JSONObject): ActionItem {
            // A missing id is replaced with the current epoch time in milliseconds, written as a
            // string.
            return ActionItem(
                id = obj.optString("id", System.currentTimeMillis().toString()),
                task = obj.optString("task", ""),
                assignee = obj.optString("assignee", "Me"),
                priority = obj.optString("priority", "HIGH"),
                isCompleted = obj.optBoolean("isCompleted", false),
                dueDate = obj.optString("dueDate", "Today")
            )
        }

        fun parseList(jsonString: String): List<ActionItem> {
            if (jsonString.isBlank()) return emptyList()
            // Any parse failure, including an array element that is not an object, discards the
            // whole list and returns an empty one rather than a partial result.
            return try {
                val jsonArray = JSONArray(jsonString)
                val list = mutableListOf<ActionItem>()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    list.add(fromJson(obj))
                }
                list
            } catch (e: Exception) {
                emptyList()
            }
        }

        fun serializeList(items: List<ActionItem>): String {
            val jsonArray = JSONArray()
            items.forEach {
                jsonArray.put(it.toJson())
            }
            return jsonArray.toString()
        }
    }
}
