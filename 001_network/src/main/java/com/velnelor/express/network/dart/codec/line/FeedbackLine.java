/*
 * Wraps one free-text feedback string, stored as given, as a line of type FEEDBACK.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.LineType;

import java.util.Date;

public class FeedbackLine extends Line {
    public String feedback;

    public FeedbackLine(Date date, String feedback) {
        super(date, LineType.FEEDBACK);
        this.feedback = feedback;
    }
}
