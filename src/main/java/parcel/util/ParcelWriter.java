/*
 * Serializes values into a Parcel as tagged fields. Every field starts with one int whose low 16
 * bits are the caller's field id and whose high 16 bits are the payload size. Fixed-size values
 * put their size there directly. Variable-size values put 0xffff there, write a zero length slot,
 * and backpatch it once the payload is written. Callers bracket an object's fields with
 * beginObjectHeader and finishObjectHeader. Each nullable writer either skips a null entirely or,
 * when zeroFill is set, writes a header with size 0.
 */
package parcel.util;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes to a parcel.
 */
public class ParcelWriter {

    /**
     * Opens an object with the fixed id 20293 and returns the position just after its length slot.
     * That position must be passed unchanged to finishObjectHeader after all fields are written.
     */
    public static int beginObjectHeader(Parcel parcel) {
        return beginVariableHeader(parcel, 20293);
    }

    public static void finishObjectHeader(Parcel parcel, int headerStartPos) {
        finishVariableHeader(parcel, headerStartPos);
    }

    /**
     * Booleans occupy a full 4-byte int, 1 for true and 0 for false.
     */
    public static void writeBoolean(Parcel parcel, int start, boolean val) {
        writeHeader(parcel, start, 4);
        parcel.writeInt(val ? 1 : 0);
    }

    /**
     * The other nullable writers share this null pattern. A null with zeroFill=false writes
     * nothing, so the field is absent; with zeroFill=true it writes a bare header of size 0 and no
     * payload.
     */
    public static void writeBundle(Parcel parcel, int start, Bundle bundle, boolean zeroFill) {
        if(bundle == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            parcel.writeBundle(bundle);
            finishVariableHeader(parcel, varPos);
        }
    }

    public static void writeByteArray(Parcel parcel, int start, byte[] b, boolean zeroFill) {
        if(b == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            parcel.writeByteArray(b);
            finishVariableHeader(parcel, varPos);
        }
    }

    public static void writeFloat(Parcel parcel, int start, float val) {
        writeHeader(parcel, start, 4);
        parcel.writeFloat(val);
    }

    public static void writeBinder(Parcel parcel, int start, IBinder binder, boolean zeroFill) {
        if(binder == null){
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            parcel.writeStrongBinder(binder);
            finishVariableHeader(parcel, varPos);
        }
    }

    public static void writeInt(Parcel parcel, int start, int val) {
        writeHeader(parcel, start, 4);
        parcel.writeInt(val);
    }

    public static void writeIntArray(Parcel parcel, int start, int[] array, boolean zeroFill) {
        if(array == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            parcel.writeIntArray(array);
            finishVariableHeader(parcel, varPos);
        }
    }

    /**
     * Writes the count and then each element as an int. A null element throws NullPointerException
     * on unboxing, after part of the field is already written.
     */
    public static void writeIntList(Parcel parcel, int start, List<Integer> list, boolean zeroFill) {
        if(list == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            int size = list.size();
            parcel.writeInt(size);
            for(int i = 0; i < size; i++) {
                parcel.writeInt(list.get(i));
            }
            finishVariableHeader(parcel, varPos);
        }
    }

    /**
     * writeLong is the only writer here that declares size 8.
     */
    public static void writeLong(Parcel parcel, int start, long val) {
        writeHeader(parcel, start, 8);
        parcel.writeLong(val);
    }

    public static void writeParcelable(Parcel parcel, int start, Parcelable parcelable, int flag, boolean zeroFill) {
        if(parcelable == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            parcelable.writeToParcel(parcel, flag);
            finishVariableHeader(parcel, varPos);
        }
    }

    public static void writeString(Parcel parcel, int start, String val, boolean zeroFill) {
        if(val == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            parcel.writeString(val);
            finishVariableHeader(parcel, varPos);
        }
    }

    public static void writeStringArray(Parcel parcel, int start, String[] array, boolean zeroFill) {
        if(array == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            parcel.writeStringArray(array);
            finishVariableHeader(parcel, varPos);
        }
    }

    public static void writeStringList(Parcel parcel, int start, List<String> list, boolean zeroFill) {
        if(list == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            parcel.writeStringList(list);
            finishVariableHeader(parcel, varPos);
        }
    }

    /**
     * Writes the array length, then for each element either a single 0 for null or a byte length
     * followed by its payload.
     */
    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int start, T[] array, int flag, boolean zeroFill) {
        if(array == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            int size = array.length;
            parcel.writeInt(size);
            for(T tArrayItem : array) {
                if(tArrayItem == null) {
                    parcel.writeInt(0);
                } else {
                    writeParcelableWithLength(parcel, tArrayItem, flag);
                }
            }
            finishVariableHeader(parcel, varPos);
        }
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int start, List<T> list, boolean zeroFill) {
        if(list == null) {
            if(zeroFill) {
                writeHeader(parcel, start, 0);
            }
        } else {
            int varPos = beginVariableHeader(parcel, start);
            int size = list.size();
            parcel.writeInt(size);
            for(int i = 0; i < size; i++) {
                T tItem = list.get(i);
                if(tItem == null) {
                    parcel.writeInt(0);
                } else {
                    // List items are written with flags 0, not with a caller-supplied flag.
                    writeParcelableWithLength(parcel, tItem, 0);
                }
            }
            finishVariableHeader(parcel, varPos);
        }
    }

    // Writes a header with a placeholder length that finishVariableHeader fills in later.
    private static int beginVariableHeader(Parcel parcel, int start) {
        // OR-ing with 0xffff0000 sets the size bits to 0xffff, marking the real length as stored
        // in the next int; for start 2 the header is 0xffff0002.
        parcel.writeInt(start | 0xffff0000);
        parcel.writeInt(0);
        // The returned position is the start of the payload, four bytes past the length slot.
        return parcel.dataPosition();
    }

    /**
     * Seeks back to the length slot at item - 4, writes the payload byte count, then restores the
     * write position. For example, with item 16 and a 12-byte payload ending at 28, it writes 12
     * at position 12 and resumes at 28.
     */
    private static void finishVariableHeader(Parcel parcel, int item) {
        int pos = parcel.dataPosition();
        parcel.setDataPosition(item - 4);
        parcel.writeInt(pos - item);
        parcel.setDataPosition(pos);
    }

    /**
     * Both start and size must stay below 0x10000, or their bits overlap; start 5 with size 4
     * gives 0x00040005.
     */
    private static void writeHeader(Parcel parcel, int start, int size) {
        parcel.writeInt(start | (size << 16));
    }

    /**
     * Writes a placeholder 1, then the payload, then overwrites the placeholder with the payload
     * length (pos2 - pos1) and moves back to the end. This prefixes each non-null element with its
     * own byte count.
     */
    private static void writeParcelableWithLength(Parcel parcel, Parcelable parcelable, int flag) {
        int pos0 = parcel.dataPosition();
        parcel.writeInt(1);
        int pos1 = parcel.dataPosition();
        parcelable.writeToParcel(parcel, flag);
        int pos2 = parcel.dataPosition();
        parcel.setDataPosition(pos0);
        parcel.writeInt(pos2 - pos1);
        parcel.setDataPosition(pos2);
    }

}
