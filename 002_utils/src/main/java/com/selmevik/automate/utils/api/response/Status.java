/*
 * Tracks one object's state as a State code with a long and a short message, and stamps each
 * change with the current time in epoch milliseconds. Errors take priority: once the code is
 * ERROR, warning and further error calls append text instead of replacing it, and only the reset
 * methods or setCode move the code away from ERROR. The public methods that change the state run
 * synchronized on the instance, directly or through the overload they call, except reset.
 */
package com.selmevik.automate.utils.api.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/*
 * The Status class is used to denote the status of an object and its progress.
**/
public class Status implements Cloneable, Serializable {

    @Schema(description = "Status Message", example = "The object is encountering errors and cannot continue\n java.lang.Exception: Stack trace\nat java.base/java.lang.Thread.dumpStack(Thread.java:1383)\nat com.sample.example.StackTrace.d(StackTrace.java:23)")
    private String message;

    @Schema(description = "Short Status Message", example = "The object is encountering errors")
    private String shortMessage;

    @Schema(description = "Status Code")
    private State code;

    @Schema(description = "Last Updated Date (Epoch)", example = "1641034800000")
    private long lastUpdatedDate;

    /**
     * Starts in UNKNOWN with null messages and a timestamp taken at construction.
     */
    public Status() {
        reset();
    }

    @Override
    public Status clone() {
        Status clonedObject = null;
        try {
            // Object.clone copies the four fields into a new Status; the catch cannot fire because
            // the class implements Cloneable, so null is not returned.
            clonedObject = (Status) super.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen since this is a cloneable object.
        }
        return clonedObject;
    }

    public String getMessage() {
        return message;
    }

    public void setError(String message) {
        setError(message, message);
    }

    public synchronized void setError(String message, String shortMessage) {
        this.message = message;
        this.shortMessage = shortMessage;
        this.code = State.ERROR;
        setLastUpdatedDate();
    }

    public void setErrorIfNotError(String message) {
        setErrorIfNotError(message, message);
    }

    public synchronized void setErrorIfNotError(String message, String shortMessage) {
        // Keeps the first error: if the code is already ERROR, the call changes nothing, not even
        // the timestamp.
        if (!this.code.equals(State.ERROR)){
            this.message = message;
            this.shortMessage = shortMessage;
            this.code = State.ERROR;
            setLastUpdatedDate();
        }
    }

    @JsonIgnore
    public void setOrAppendError(String message) {
        setOrAppendError(message, message);
    }

    @JsonIgnore
    public synchronized void setOrAppendError(String message, String shortMessage) {
        if (this.code != State.ERROR){
            this.message = message;
            this.shortMessage = shortMessage;
        } else {
            // Appends only text that is not already present, so repeating the same error does not
            // grow the message. For example, the short message "disk full" plus "timeout" becomes
            // "disk full, timeout", and long messages are joined by a newline instead. This branch
            // expects both messages to be non-null while the code is ERROR.
            if (!this.message.contains(message)){
                if (this.message.length() > 0){
                    this.message += "\n";
                }
                this.message += message;
            }
            if (!this.shortMessage.contains(shortMessage)){
                if (this.shortMessage.length() > 0){
                    this.shortMessage += ", ";
                }
                this.shortMessage += shortMessage;
            }
        }
        this.code = State.ERROR;
        setLastUpdatedDate();
    }

    @JsonIgnore
    public void setWarningMessage(String warningMessage) {
        setWarningMessage(warningMessage, warningMessage);
    }

    @JsonIgnore
    public synchronized void setWarningMessage(String message, String shortMessage) {
        // A warning never downgrades an error: under ERROR the text is appended as above and the
        // code stays ERROR.
        if (this.code != State.ERROR){
            this.code = State.WARNING;
            this.message = message;
            this.shortMessage = shortMessage;
        } else {
            if (!this.message.contains(message)){
                if (this.message.length() > 0){
                    this.message += "\n";
                }
                this.message += message;
            }
            if (!this.shortMessage.contains(shortMessage)){
                if (this.shortMessage.length() > 0){
                    this.shortMessage += ", ";
                }
                this.shortMessage += shortMessage;
            }
        }
        setLastUpdatedDate();
    }

    public State getCode() {
        return code;
    }

    /**
     * Changes only the code; the messages and the timestamp stay as they were.
     */
    public synchronized void setCode(State code) {
        this.code = code;
    }

    @JsonIgnore
    public void setInfoMessage(String infoMessage) {
        setInfoMessage(infoMessage, infoMessage);
    }

    @JsonIgnore
    public synchronized void setInfoMessage(String infoMessage, String shortMessage) {
        // Under ERROR or WARNING the info text is always appended, even if it is already there,
        // and the code is kept; otherwise the state becomes INFO and both messages are replaced.
        if (this.code == State.ERROR || this.code == State.WARNING){
            this.message += "\n" + infoMessage;
            this.shortMessage += ", " + shortMessage;
        } else {
            this.code = State.INFO;
            this.message = infoMessage;
            this.shortMessage = shortMessage;
        }
        setLastUpdatedDate();
    }

    public void resetOk() {
        // Returns to OK with both messages set to null and a fresh timestamp.
        resetOkMessage(null, null);
    }

    public synchronized void resetOkMessage(String message) {
        resetOkMessage(message, message);
    }

    public synchronized void resetOkMessage(String message, String shortMessage) {
        this.message = message;
        this.shortMessage = shortMessage;
        this.code = State.OK;
        setLastUpdatedDate();
    }

    public void reset() {
        this.code = State.UNKNOWN;
        this.message = null;
        this.shortMessage = null;
        setLastUpdatedDate();
    }

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    private void setLastUpdatedDate() {
        // Milliseconds since the epoch; choosing UTC does not change this number, because epoch
        // milliseconds do not depend on the time zone.
        this.lastUpdatedDate = DateTime.now(DateTimeZone.UTC).getMillis();
    }

    public String getShortMessage() {
        return shortMessage;
    }
}
