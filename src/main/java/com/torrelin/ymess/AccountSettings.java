/*
 * Loads and saves the sign-in choices and, when remembered, the credentials as one record of a
 * RecordStore. load and save both reach the store through open, which opens it once and keeps it
 * until close. The record holds three booleans and then two UTF strings, and save writes them in
 * the order load reads them. Errors in either method are printed and swallowed, so callers never
 * get an exception.
 */
package com.torrelin.ymess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The sign-in settings, kept in one record of a RecordStore so that they survive a restart. The
 * username and password are stored only while rememberAccount is set, and automatic sign-in only
 * with them.
 */
public final class AccountSettings {
    private static final String STORE_NAME = "YMessSettings";

    public String username;
    public String password;
    public boolean rememberAccount;
    public boolean signInAutomatically;
    public boolean signInInvisible;

    private RecordStore store;

    private RecordStore open() throws RecordStoreException {
        if (store == null) {
            // true creates the store when it does not exist yet.
            store = RecordStore.openRecordStore(STORE_NAME, true);
        }
        return store;
    }

    /**
     * Missing or unreadable settings leave the defaults: nothing remembered.
     */
    public final void load() {
        try {
            RecordStore rs = open();
            // An empty store leaves every field as it is.
            if (rs.getNumRecords() == 0) {
                return;
            }
            // Record 1 is the only record: save adds it when the store is empty and overwrites
            // record 1 after that.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rememberAccount = in.readBoolean();
            signInAutomatically = in.readBoolean();
            signInInvisible = in.readBoolean();
            // readText turns a stored empty string back into null, so an unremembered account
            // loads as null credentials.
            username = readText(in);
            password = readText(in);
        } catch (Exception e) {
            System.out.println("Unable to load settings: " + e.getMessage());
        }
    }

    public final void save() {
        // Credentials are written only when remembering is on and both are present; otherwise
        // automatic sign-in is written as false too.
        boolean remember = rememberAccount && username != null && password != null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(rememberAccount);
            out.writeBoolean(remember && signInAutomatically);
            out.writeBoolean(signInInvisible);
            out.writeUTF(remember ? username : "");
            out.writeUTF(remember ? password : "");
            byte[] data = bytes.toByteArray();
            RecordStore rs = open();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            System.out.println("Unable to save settings: " + e.getMessage());
        }
    }

    public final void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        // Cleared even when closing fails, so the next open opens the store again.
        store = null;
    }

    private static String readText(DataInputStream in) throws IOException {
        String text = in.readUTF();
        return text.length() == 0 ? null : text;
    }
}
