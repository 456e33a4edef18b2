/*
 * Copies a notification's data, timestamp, event and campaign type out of a ParseObject into plain
 * fields. The beacon is not read from the object; it starts as an empty CBBeacon until setBeacon
 * replaces it.
 */
package com.obnono.attendance.model;

import com.obnono.cubeacon.CBBeacon;
import com.obnono.cubeacon.CBConstant;
import com.parse.ParseObject;

import java.util.Date;

public class Notification {

    CBBeacon beacon = new CBBeacon();
    String data;
    Date timestamp;
    CBConstant.CBEventType event;
    CBConstant.CBCampaignType type;

    public Notification(ParseObject pObject) {
        data = pObject.getString("data");
        timestamp = pObject.getDate("timestamp");

        // Enum.valueOf throws if the stored string is null or names no constant, so the
        // constructor fails on such a record.
        event = CBConstant.CBEventType.valueOf(pObject.getString("event"));
        type = CBConstant.CBCampaignType.valueOf(pObject.getString("type"));
    }

    public CBBeacon getBeacon() {
        return beacon;
    }

    public String getData() {
        return data;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public CBConstant.CBEventType getEvent() {
        return event;
    }

    public CBConstant.CBCampaignType getType() {
        return type;
    }

    public void setBeacon(CBBeacon beacon) {
        this.beacon = beacon;
    }

}
