/*
 * Wraps the platform's OMAPI secure element service for one USIM reader. connect binds one shared
 * SEService. createSmartMXUICC then picks the first reader whose name starts with "SIM" and holds
 * a card. Each instance keeps at most one session and one logical channel on that reader. Callers
 * open a channel with an applet AID, read its select response, transmit APDUs and close it.
 * Opening again first closes the previous channel and session.
 */
package com.priralio.se;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import java.io.IOException;

/** The app's access to the USIM's secure element over OMAPI: one logical channel to one applet at a time. */
public class SmartMXUICC {
    /**
     * Shared by every instance and replaced on each connect call; null until connect has run.
     */
    private static SEService sSEService;

    private final Reader mReader;
    private Session mSession;
    private Channel mChannel;

    private SmartMXUICC(Reader reader) {
        mReader = reader;
    }

    /** Connects to the secure element service; onConnected runs once it is reached. */
    public static void connect(Context context, SEService.OnConnectedListener onConnected) {
        // Runnable::run as the executor runs onConnected directly on whatever thread the service
        // reports from, with no hand-off.
        sSEService = new SEService(context, Runnable::run, onConnected);
    }

    /** The USIM's reader, or null where none is present (or the service is not reached yet). */
    public static SmartMXUICC createSmartMXUICC() {
        if (sSEService == null || !sSEService.isConnected()) {
            return null;
        }
        for (Reader reader : sSEService.getReaders()) {
            if (reader.getName().startsWith("SIM") && reader.isSecureElementPresent()) {
                return new SmartMXUICC(reader);
            }
        }
        return null;
    }

    public boolean openChannel(byte[] aid, int p2) throws IOException {
        // Closing first keeps one session per instance. A RuntimeException from the open is
        // reported as false rather than thrown.
        closeChannel();
        mSession = mReader.openSession();
        try {
            mChannel = mSession.openLogicalChannel(aid, (byte) p2);
        } catch (RuntimeException e) {
            mChannel = null;
        }
        return mChannel != null;
    }

    public byte[] getSelectResponse() {
        return mChannel == null ? null : mChannel.getSelectResponse();
    }

    public byte[] transmit(byte[] apdu) throws IOException {
        if (mChannel == null) {
            throw new IOException("no channel open");
        }
        return mChannel.transmit(apdu);
    }

    public void closeChannel() {
        if (mChannel != null) {
            mChannel.close();
            mChannel = null;
        }
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }
}
