/*
 * Describes one SMS event, typed SMS_EVENT, with its type, message id, MSISDN, sender timestamp
 * and counter.
 */
package com.velnelor.express.network.dart.codec.line;

import com.velnelor.express.network.dart.codec.types.LineType;
import com.velnelor.express.network.dart.codec.types.SMSEventType;

import java.util.Date;

public class SMSEventLine extends Line {
	public SMSEventType eventType;

	public String ID;

	public String msisdn;

	public Date senderDatetime;

	public int counter;

	/**
	 * Only the date is set; the other fields stay null or zero until assigned through the public
	 * fields.
	 */
	public SMSEventLine(Date date) {
		super(date, LineType.SMS_EVENT);
	}

	public SMSEventLine(Date date, SMSEventType eventType, String ID,
			String msisdn, Date senderDatetime, int counter) {
		super(date, LineType.SMS_EVENT);
		this.eventType = eventType;
		this.ID = ID;
		this.msisdn = msisdn;
		this.senderDatetime = senderDatetime;
		this.counter = counter;
	}
}
