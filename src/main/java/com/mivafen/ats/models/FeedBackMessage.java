/*
 * Holds one feedback message's date, body, id and subject as strings fixed at construction, with
 * getters for all but the subject.
 */
package com.mivafen.ats.models;

public class FeedBackMessage {
    private  String feedBackBody;
    private  String feedBackDate;
    private final String feedBackId;
    private final  String feedBackSubject;

    /**
     * Takes the date before the body, unlike the field order. All four parameters are strings, so
     * a call with swapped arguments still compiles and stores values in the wrong fields.
     */
    public FeedBackMessage(String feedBackDate, String feedBackBody,  String feedBackId,  String feedBackSubject) {
        this.feedBackBody = feedBackBody;
        this.feedBackDate = feedBackDate;
        this.feedBackId = feedBackId;
        this.feedBackSubject = feedBackSubject;
    }

    public String getFeedBackId() {
        return feedBackId;
    }

    public String getFeedBackDate() {
        return feedBackDate;
    }

    public String getFeedBackBody() {
        return feedBackBody;
    }
}
