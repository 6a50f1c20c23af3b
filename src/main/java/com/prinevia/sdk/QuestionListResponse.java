/*
 * Parses the question list reply into QuestionItem objects, kept in the order the array gives
 * them.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** {"code":0,"data":{"questions":[{"question","detail","answer"}]}} */
public class QuestionListResponse {
	private final List<QuestionItem> questions = new ArrayList<QuestionItem>();

	public QuestionListResponse(String json) throws JSONException {
		JSONObject data = new JSONObject(json).optJSONObject("data");
		JSONArray list = data == null ? null : data.optJSONArray("questions");
		// A missing data object or questions array leaves the list empty instead of failing. An
		// entry that is not an object makes getJSONObject throw out of the constructor.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			// Missing keys become "", so an unanswered question carries an empty answer rather
			// than null.
			questions.add(new QuestionItem(item.optString("question"), item.optString("detail"),
					item.optString("answer")));
		}
	}

	/**
	 * Returns the internal list itself, so changes by a caller alter this response's list.
	 */
	public List<QuestionItem> getQuestions() {
		return questions;
	}
}
