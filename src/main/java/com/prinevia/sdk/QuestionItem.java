/*
 * Adds the user's detail text to FaqItem. question and answer go to the superclass constructor,
 * and detail is fixed at construction.
 */
package com.prinevia.sdk;

/** A question the user sent to customer service, with its answer ("" while unanswered). */
public class QuestionItem extends FaqItem {
	private final String detail;

	public QuestionItem(String question, String detail, String answer) {
		super(question, answer);
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
