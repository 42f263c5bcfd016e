/*
 * Keeps one identifier per installation. The eager singleton loads a UUID from the shared Property
 * store; if none is stored, it generates a random one and writes it back so later launches reuse
 * it. toString packs the UUID into 16 bytes and Base64-encodes them, and that compact form is what
 * other code gets when it puts the instance into JSON.
 */
package com.galvivo.base;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class AnalyticsID {
    /**
     * Built when the class loads, so the Property store is read the first time any code touches
     * this class.
     */
    private static final AnalyticsID ourInstance = new AnalyticsID();

    static final String KEY_ANALYTICS_ID = "common.analytics_id";

    UUID uuid = null;
    public static AnalyticsID getInstance() {
        return ourInstance;
    }

    private AnalyticsID() {
        loadFromProperty();
        // Only a missing stored value leads to generation; an existing ID is never replaced here.
        if(uuid == null)
        {
            createNewUUID();
            saveToProperty();
        }
    }

    private void loadFromProperty()
    {
        Property property = Property.getInstance();
        // Loads the store first when it is not loaded yet, so getValue sees the saved entries.
        if(!property.isLoaded())
        {
            property.loadProperties();
        }
        String str = property.getValue(KEY_ANALYTICS_ID);
        if(str != null)
        {
            // A malformed stored string makes UUID.fromString throw IllegalArgumentException,
            // which escapes the constructor.
            uuid = UUID.fromString(str);
        }
    }

    private void createNewUUID()
    {
        this.uuid = UUID.randomUUID();
    }

    private void saveToProperty()
    {
        if ( this.uuid==null ) return;
        Property.getInstance().setValue(KEY_ANALYTICS_ID, this.uuid.toString());
        Property.getInstance().writeProperties();
    }

    public void toDebugString()
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
        // Uses the same packing as toString (little-endian, low 64 bits first), so the logged
        // Base64 matches what toString returns.
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        byteBuffer.putLong(uuid.getMostSignificantBits());
        String str = Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP);

        // Reads the same 16 bytes as a signed big-endian two's-complement number, so the decimal
        // form can be negative.
        BigInteger bigInt = new BigInteger(byteBuffer.array());
        String intStr = bigInt.toString();

        Log.e("TEST", "\n UUID (HEX) = " + this.uuid.toString() + " [Size:" + this.uuid.toString().length() +"]");
        Log.e("TEST", "\n UUID (DEC) = " + intStr + " [Size:" + intStr.length() +"]");
        Log.e("TEST", "\n UUID (Base64) = " + str + " [Size:" + str.length() +"]");
    }

    @Override
    public String toString() {
        if ( this.uuid!=null ) {
            // 16 bytes encode to 24 Base64 characters, including two '=' padding characters;
            // NO_WRAP only suppresses line breaks.
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            byteBuffer.putLong(uuid.getLeastSignificantBits());
            byteBuffer.putLong(uuid.getMostSignificantBits());

            String str = Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP);

            return str;
        }
        else {
            return super.toString();
        }

    }
}
