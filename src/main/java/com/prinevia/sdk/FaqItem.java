/*
 * An immutable question and answer pair. FaqResponse builds one from each items entry, and missing
 * fields arrive as empty strings.
 */
package com.prinevia.sdk;

/** A question and its answer; a customer-service question also has its text as detail. */
public class FaqItem {
	private final String question;
	private final String answer;

	public FaqItem(String question, String answer) {
		this.question = question;
		this.answer = answer;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
