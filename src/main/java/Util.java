/*
 * Static helpers for keyed curve arrays, application properties, record storage, byte-string text
 * handling, and screen setup and popping. The curve functions share one short-array layout: a
 * 7-short header, then one time per key, then the packed values. findIndex keeps its last answer
 * in header slot 6, which Interpolator relies on for the next frame.
 */
import javax.microedition.rms.RecordStore;

public final class Util
{
    /**
     * valueWidth is bytes per value. The values take keyCount*valueWidth*components bytes rounded
     * up to whole shorts, after the 7 header shorts and keyCount times. For example, 3 keys of
     * width 2 with 2 components need 6 + 10 = 16 shorts. The header starts with flag [4] at 1,
     * loop length [5] at 0 and cached index [6] at -1.
     */
    public final static short[] newShortArray(short keyCount, byte valueWidth, byte shift, byte components)
    {
        short[] buffer = new short[ (keyCount * valueWidth * components + 1 >> 1) + (7 + keyCount) ];
        buffer[0] = keyCount;
        buffer[2] = (short)valueWidth;
        buffer[3] = (short)shift;
        buffer[1] = (short)components;
        buffer[4] = 1;
        buffer[5] = 0;
        buffer[6] = -1;
        return buffer;
    }
    
    public final static ByteString readProperty(ByteString aProperty)
    {
        String property;
        property = "NULL";
        try {
            // A NullPointerException, for example one raised before cacheRoot exists, leaves the
            // "NULL" default in place.
            property = ((Bejeweled)GameUtil.cacheRoot.slots[0]).getAppProperty( GameUtil.toJavaString(aProperty) );
        }
        catch( NullPointerException exception ) {
        }
        if( property == null ) property = "NULL";
        return MiscUtil.fromString( property );
    }
    
    public final static String between(String aStr, String value1, String value2)
    {
        String result = "N/A";
        try {
            int start = aStr.indexOf(value1);
            int end = aStr.indexOf(value2);
            // Returns the text strictly between the first value1 and the first value2. For
            // example, between("a[bc]d", "[", "]") gives "bc". A missing marker or an empty gap
            // gives "N/A".
            if(start > -1 && end > (start + value1.length()))
            {
                result = aStr.substring(start + value1.length(), end);
            }
        }
        catch( Exception exception ) {   }

        return result;        
    }
    
    public final static short[] makeShorts(short value1, short value2, short value3, short value4)
    {
        short[] data = new short[ 4 ];
        data[0] = value1;
        data[1] = value2;
        data[2] = value3;
        data[3] = value4;
        
        return data;
    }
    
    public final static boolean setupScreen(int[] triple)
    {
        Entity entity = new Entity( triple, 0x2a);
        GameUtil.currentScreen = entity;
        
        if( GameUtil.currentScreen != null )
            return true;
        return false;
    }
    
    public final static int length(byte[] bytes)
    {
        // Counts bytes up to the first zero, so the array must contain a terminator.
        int word = 0;
        while( bytes[word] != 0 ) word++;
        
        return word;
    }
    
    /**
     * Returns the last key whose time is at or before the given time. For example, keys 0, 100 and
     * 200 at time 150 give 1. The cached key and the one after it are checked first, which makes
     * frame-by-frame advancing cheap.
     */
    public final static int findIndex(int time, short[] data)
    {
        // Try the cached key and the one after it first.
        if ( data[6] != -1 )
        {
            short index = data[6];
            short next;
            if( index < (data[0] - 1) )
                next = (short)(index + 1);
            else
                next = 0;
            short candidate = next;

            if( data[7 + index] <= time && (next == 0 || data[7 + next] > time) )
                return index;

            short after;
            if( candidate < (data[0] - 1) )
                after = (short)(candidate + 1);
            else
                after = 0;

            if( data[7 + candidate] <= time && (after == 0 || data[7 + after] > time) )
            {
                data[6] = candidate;
                return candidate;
            }
        }

        // Binary search over the key times.
        int middle = data[0] >> 1;
        int max = data[0] - 1;
        int min = 0;
        while( max != min )
        {
            short key = data[7 + middle];
            // For example, with keys 0, 100 and 200 at time 150, the middle key 100 is lower, so
            // the search steps to 200, backs off to 1, and min ends at 1.
            if( key < time )
            {
                min = middle;
                int step = max - middle >> 1;
                if( step <= 0 ) step = 1;
                middle += step;
                continue;
            }
            if( key <= time )
            {
                data[6] = (short)middle;
                return middle;
            }
            max = middle - 1;
            middle = max - (max - min >> 1);
        }

        // Before the first key: retry with the loop start if there is one.
        if( min == 0 && data[7] > time )
        {
            data[6] = -1;
            // With a loop, a time before the first key is looked up at the loop length instead,
            // which gives the key in effect at the end of the loop. Without a loop the result is
            // -1.
            if( data[5] != 0 && data[5] != time )
                return findIndex(data[5], data);
            return -1;
        }

        // Set final candidate as the last known element.
        data[6]     = (short)min;
        return min;
    }

    public final static int charFlags( byte ch ) {
        // The byte is read as unsigned so that bytes 128 to 255 fall into the upper ranges. Digits
        // give 1156, ASCII letters and bytes 192 to 255 give 644, and other punctuation and bytes
        // 128 to 191 give 2180.
        int cval = (int)ch & 0xff;
        if( ch == 0 ) return 14;
        if( ch != ' ' && ch != 29 && ch != 9 )
        {
            if( ch == 0xd || ch == 0xa )
                return 30;
                
            if( ch == 31 )
                return 32;
                
            if( cval <= 47 ) return 2180;
                
            if( cval <= 57 ) return 1156;
                
            if( cval <= 64 ) return 2180;
                
            if( cval <= 90 ) return 644;
                
            if( cval <= 96 ) return 2180;
                
            if( cval <= 122) return 644;
                
            if( cval <= 191) return 2180;
                
            if( cval <= 255) return 644;
                
            return 2180;
        }
        
        return 14;
    }
    
    public final static void readRow(int index, int[] scratch, int offset, short[] curve)
    {
        short length = curve[0];
        short data_width = curve[2];
        short data_components = curve[1];
        int valuesStart = 7 + length;
        // Position counts bytes. Widths above 1 convert it to a short index, and for width 1 the
        // byte position is kept and halved when read.
        int position = MiscUtil.clampIndex(index, curve) * data_width * data_components;
        if( data_width > 1 )
            position = (position >> 1) + valuesStart;
        for( int c = 0; c < data_components; c++ )
        {
            int value;
            if( data_width == 4 )
                value = curve[position++] << 16 | curve[position] & 0xffff;
            else if( data_width == 2 )
                value = curve[position];
            else
                // Single-byte values are packed two per short, high byte first.
                value = (byte)(curve[valuesStart + (position >> 1)] >> ((~position & 1) << 3));
            position++;
            scratch[c + offset] = value;
        }
    }
    
    public final static ByteString loadResource(byte resourceId)
    {
        ByteString filename = new ByteString();
        // Unlisted ids give an empty name.
        switch(resourceId) {
        case 0:
            filename.appendBytes( MiscUtil.fromString( "app.bin" ).bytes );
            break;
        case 1:
            filename.appendBytes( MiscUtil.fromString( "n.bin" ).bytes );
            break;
        case 4:
            filename.appendBytes( MiscUtil.fromString( "l.bin" ).bytes );
            break;
        case 2:
            filename.appendBytes( MiscUtil.fromString( "t.bin" ).bytes );
            break;
        }
        return filename;
    }
    
    public final static void popScreen(int payload)
    {
        Entity stage = MiscUtil.getStage();
        Entity top = (Entity)stage.slots[5];
        Entity next = (Entity)top.slots[4];
        // The top screen is in stage.slots[5]. If it names a following screen in slots[4], that
        // screen is shown with the payload. Otherwise the top screen is removed from the stage and
        // unlinked.
        if( next != null ) {
            MiscUtil.showScreen( (byte)1, next, payload );
            return;
        }
        stage.removeEntry(top);
        stage.slots[5] = null;
        top.link(null);
    }
    
    public final static short[] copyShorts( short[] shorts )
    {
        short[] values = new short[4];
        values[0] = shorts[0];
        values[1] = shorts[1];
        values[2] = shorts[2];
        values[3] = shorts[3];
        return values;
    }
    
    public final static void toUpper(ByteString aString)
    {
        int bytes;
        bytes = Util.length(aString.bytes);
        for( int x = 0; x < bytes; x++){

            // Only ASCII a to z are changed, in place, up to the terminator.
            if( (aString.bytes[x] < 'a' || aString.bytes[x] > 'z') ) continue;
            aString.bytes[x] = (byte)(aString.bytes[x] - 'a' + 'A');
        }
    }
    
    public final static byte[] recordStore( ByteString name, byte[] bytes, int length, boolean write )
    {
        String string;

        string = GameUtil.toJavaString( name );
        
        RecordStore recordStore;
        recordStore = null;
        
        if( write )
            try {
                // Writing deletes the store first, so it then holds only the new record. A length
                // of -1 writes the whole array.
                RecordStore.deleteRecordStore( string );
            } catch (Throwable throwable) { }

        try {
            recordStore = RecordStore.openRecordStore(string, write);
            if(write) {
                if(length == -1)
                    length = bytes.length;
                recordStore.addRecord( bytes, 0, length );
            } else {
                // The highest record id, the one most recently added, is read. On any failure the
                // passed array is returned unchanged.
                bytes   = recordStore.getRecord( (recordStore.getNextRecordID() - 1) );
            }
        } catch (Throwable throwable1) { }
        try {
            if(recordStore != null )
                recordStore.closeRecordStore();
        } catch (Throwable throwable2) { }
            
        return bytes;
        
    }
}
