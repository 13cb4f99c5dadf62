/*
 * Models one test SMS and converts it to and from its wire text: the DART identifier, a newline,
 * then a JSON object whose keys are the digit strings "1" to "7". toSmsMessage builds that text
 * through the getters, and getDartSmsFromMessage parses it back through the setters. Getters fill
 * in defaults: id becomes a random 6-character string and time becomes now on first read, while
 * testerId and extra read as "". Equality and hashing call getId, so a message without an id gets
 * one the first time it is compared.
 */
package com.velnelor.express.network.dartactivetestinglib;

import com.velnelor.express.network.dart.codec.types.SMSEventType;

import android.telephony.PhoneNumberUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DartSMS {

    public final static String DART_IDENTIFIER = "^DART^";
    public final static String DART_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    /**
     * A message therefore looks like ^DART^ then {"1":"aB3xY9","2":...,"3":"2020/01/31
     * 13:45:00",...}, with these digits as keys.
     */
    public final static String ID = "1";
    public final static String TYPE = "2";
    public final static String TIME = "3";
    public final static String SENDER = "4";
    public final static String COUNTER = "5";
    public final static String TESTER_ID = "6";
    public final static String EXTRA = "7";

    private String id;
    private String testerId;
    private SMSEventType type;
    private Date time;
    private String sender;
    private int counter;
    private String extra;

    public String getExtra() {
        if (extra == null) {
            return "";
        }

        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getTesterID() {
        if (testerId == null) {
            return "";
        }

        return testerId;
    }

    public void setTesterID(String testerId) {
        this.testerId = testerId;
    }

    /**
     * Stores the raw value but returns it formatted, or "" when it is not a global phone number;
     * toSmsMessage and equals both see this formatted form.
     */
    public String getSender() {
        if (PhoneNumberUtils.isGlobalPhoneNumber(this.sender)) {
            return PhoneNumberUtils.formatNumber(this.sender);
        } else {
            return "";
        }
    }

    public void setSender(String sender) {
        this.sender = sender;

        if (this.sender == null) {
            this.sender = "";
        }
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * Generated once and then cached, so later calls and the serialized text keep the same id.
     */
    public String getId() {
        if (id == null) {
            id = generateRandomString(6);
        }

        return id;
    }

    /**
     * Picks each character from 62 letters and digits, so length 6 gives 62^6 = 56,800,235,584
     * possible ids.
     */
    public String generateRandomString(int length)
    {
        String allowed = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            sb.append(allowed.charAt(random.nextInt(allowed.length())));
        }
        return sb.toString();
    }

    public void setId(String id) {
        this.id = id;
    }

    public SMSEventType getType() {
        return type;
    }

    public void setType(SMSEventType type) {
        this.type = type;
    }

    public Date getTime() {
        if (time == null) {
            time = new Date();
        }

        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    private DartSMS() {

    }

    /**
     * Stores sender as given, without setSender's null-to-"" step; counter starts at 0 and extra
     * stays null.
     */
    public DartSMS(String id, String testerId, SMSEventType type, String sender, Date time) {
        this.id = id;
        this.testerId = testerId;
        this.type = type;
        this.sender = sender;
        this.time = time;
    }

    /**
     * Returns null unless the text starts with the identifier. A missing key throws JSONException
     * partway through the setters; the result is kept only if id, type and time were set. For
     * example, JSON lacking key "5" is still returned, with counter 0 and empty tester id and
     * extra.
     */
    public static DartSMS getDartSmsFromMessage(String message) {
        if (message == null || !message.startsWith(DART_IDENTIFIER)) {
            return null;
        }

        DartSMS msg = new DartSMS();
        try {

            // Removes every occurrence of the identifier; the leftover leading newline is
            // whitespace the JSON parser skips.
            JSONObject jObj = new JSONObject(message.replace(DART_IDENTIFIER, ""));
            msg.setId(jObj.getString(ID));
            msg.setSender(jObj.getString(SENDER));
            msg.setType(SMSEventType.fromString(jObj.getString(TYPE)));
            msg.setTime(new SimpleDateFormat(DART_DATE_FORMAT, Locale.US).parse(jObj.getString(TIME)));
            msg.setCounter(jObj.getInt(COUNTER));
            msg.setTesterID(jObj.getString(TESTER_ID));
            msg.setExtra(jObj.getString(EXTRA));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (msg.id != null && msg.type != null && msg.time != null) {
            return msg;
        }

        return null;
    }

    /**
     * Returns null only if building the JSON throws; the time uses the same US-locale pattern that
     * getDartSmsFromMessage parses.
     */
    public String toSmsMessage() {
        try {

            // '^DART^\n{1: "id", 2: "type", 3: "time"}
            JSONObject jObj = new JSONObject();
            jObj.put(ID, this.getId());
            jObj.put(SENDER, this.getSender());
            jObj.put(TYPE, this.getType());
            jObj.put(TIME, new SimpleDateFormat(DART_DATE_FORMAT, Locale.US).format(this.getTime()));
            jObj.put(COUNTER, this.getCounter());
            jObj.put(TESTER_ID, this.getTesterID());
            jObj.put(EXTRA, this.getExtra());

            return DART_IDENTIFIER + "\n" + jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean equals( Object o )
    {
        boolean result = false;

        if ( o instanceof DartSMS ) {

            DartSMS that = (DartSMS) o ;

            try {

                result = this.getId().equals(that.getId())
                        && this.getSender().equals(that.getSender())
                        && this.getTesterID().equals(that.getTesterID())
                        && this.counter == that.counter
                        && this.getType().equals(that.getType())

                ;

            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        return result ;
    }

    @Override
    public int hashCode()
    {
        return this.getId().hashCode() + this.getTesterID().hashCode() ;
    }

}
