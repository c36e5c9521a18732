/*
 * Defines a binary frame format and the code that writes and parses it: start marker (4 bytes),
 * payload length (4), function number (2), serial number (4), repeat number (2), payload, end
 * marker (4), with integers big-endian, so a frame is 20 bytes plus payload. getSendString fills
 * the header fields and returns a frame. parseReveiveBuf scans a receive buffer, fills the same
 * fields from one frame, shifts leftover bytes to the front and returns how many remain.
 * Subclasses supply sending and dispatch; a MSG_BUF payload is kept as bytes in DataBuf, any other
 * as a String in Data.
 */
package com.belraren.udpvideo.message;

public abstract class BaseMessage {

    public static String StartCode = "K54L";
    /**
     * Function number whose payload is kept as raw bytes; 10102 fits in a signed short, so it
     * survives the cast during parsing.
     */
    public static short MSG_BUF = 10102;
    public static String EndCode = "T76X";
    protected final static int START_LEN = 4;
    protected final static int LEN_LEN = 4;
    protected final static int FUNC_LEN = 2;
    protected final static int SERIAL_LEN = 4;
    protected final static int REPEATE_LEN = 2;
    protected final static int END_LEN = 4;
    /**
     * Sum of the fixed field sizes: 4+4+2+4+2+4 = 20.
     */
    protected final static int MIN_LEN = 20;

    protected String Data;
    //用于音频
    protected byte[] DataBuf;
    protected int Len;
    protected short FunNo;
    protected int SerialNo;

    protected short RepeateNo;

    //数据是否校验成功
    private boolean mRecCheck = false;
    protected int status=-1;

    public boolean getRecCheck(){
        return mRecCheck;
    }
    public int getStatus(){
        return status;
    }
    public int getLen(){
        return Len;
    }

    public int getFunNo(){
        return FunNo;
    }

    public int getRepeateNo(){
        return RepeateNo;
    }

    public int getSerialNo(){
        return SerialNo;
    }

    public String getData(){
        return Data;
    }

    /**
     * Stores the fields on this object and returns the frame; the payload is the string's bytes in
     * the platform default charset, and a null string gives Len 0. For example "ab" gives Len 2
     * and a 22-byte frame with the end marker at index 18.
     */
    protected byte[] getSendString(String data, int funNo, int no, int repeateNo){
        FunNo = (short)funNo;
        RepeateNo = (short)repeateNo;
        SerialNo = no;
        Data = data;

        if (data == null) {
            Len = 0;
        } else {
            DataBuf = data.getBytes();
            Len = DataBuf.length;
        }

        // Header fields then land at offsets 0, 4, 8, 10 and 14, and the payload starts at 16.
        byte[] buf = new byte[MIN_LEN + Len];

        int pos = 0;
        System.arraycopy(StartCode.getBytes(), 0, buf, pos, START_LEN);
        pos += START_LEN;

        System.arraycopy(intToByteArray(Len), 0, buf, pos, LEN_LEN);
        pos += LEN_LEN;

        System.arraycopy(shortToByteArray(FunNo), 0, buf, pos, FUNC_LEN);
        pos += FUNC_LEN;

        System.arraycopy(intToByteArray(SerialNo), 0, buf, pos, SERIAL_LEN);
        pos += SERIAL_LEN;

        System.arraycopy(shortToByteArray(RepeateNo), 0, buf, pos, REPEATE_LEN);
        pos += REPEATE_LEN;

        if (Len > 0) {
            System.arraycopy(DataBuf, 0, buf, pos, Len);
        }
        pos += Len;

        System.arraycopy(EndCode.getBytes(), 0, buf, pos, END_LEN);

        return buf;
    }

    /**
     * Same layout as the String overload, but the caller's array itself becomes DataBuf; used for
     * audio.
     */
    protected byte[] getSendString(byte[] data, int funNo, int no, int repeateNo){
        FunNo = (short)funNo;
        RepeateNo = (short)repeateNo;
        SerialNo = no;
        DataBuf = data;

        if (DataBuf == null) {
            Len = 0;
        } else {
            Len = DataBuf.length;
        }

        byte[] buf = new byte[MIN_LEN + Len];

        int pos = 0;
        System.arraycopy(StartCode.getBytes(), 0, buf, pos, START_LEN);
        pos += START_LEN;

        System.arraycopy(intToByteArray(Len), 0, buf, pos, LEN_LEN);
        pos += LEN_LEN;

        System.arraycopy(shortToByteArray(FunNo), 0, buf, pos, FUNC_LEN);
        pos += FUNC_LEN;

        System.arraycopy(intToByteArray(SerialNo), 0, buf, pos, SERIAL_LEN);
        pos += SERIAL_LEN;

        System.arraycopy(shortToByteArray(RepeateNo), 0, buf, pos, REPEATE_LEN);
        pos += REPEATE_LEN;

        if (Len > 0) {
            System.arraycopy(DataBuf, 0, buf, pos, Len);
        }
        pos += Len;

        System.arraycopy(EndCode.getBytes(), 0, buf, pos, END_LEN);

        return buf;
    }

    public abstract void sendMsg(String data, int funNo, int no, int repeateNo);

    /**
     * Returns how many bytes remain at the front of buf for the next call to build on;
     * getRecCheck() is true only when a whole frame with a correct end marker and non-negative
     * function and repeat numbers was read.
     */
    public int parseReveiveBuf(byte[] buf, int count) {
        int retIndex = 0;
        int startIndex = 0;
        mRecCheck = false;
        // Fewer than 4 bytes cannot hold a start marker, so all are kept.
        if( count < START_LEN ) {
            return count;
        }

        startIndex = findStart(buf,count);
        log("startIndex: " + startIndex);
        if( startIndex == -1 ) {
             //需要继续收包
            return 0;
        }
        // For example a marker at index 3 of 50 bytes shifts 47 bytes to index 0 and count becomes
        // 47.
        if (startIndex > 0) {
            //需要往前移动数据
            moveBuf(buf, startIndex, 0,(count-startIndex));
            count = count-startIndex;
            startIndex = 0;
        }

        //解析固定字段的包长 = 开始、数据、功能号、序列号、重发序号、结束标记
        if (count < (START_LEN+LEN_LEN)) {
            return count;
        }

        //解析数据长度
        int offset = START_LEN;
        // Enough bytes are present here, so a negative value comes only from the length field
        // itself.
        Len = byteArrayToInt(buf, offset);

        log("DateLen: " + Len);

        // A negative length, or one too large for a full frame to fit in buf, marks a false start;
        // the 4 marker bytes are dropped and the rest is rescanned next time.
        if (Len < 0 || Len > buf.length - MIN_LEN) {
            moveBuf(buf, offset, 0,(count-offset));
            return (count-offset);
        }

        //解析包全部长度
        int packEndIndex = MIN_LEN + Len;

        log("packEndIndex: " + packEndIndex + ",count:" + count);

        //解析包全部长度是否大于总包长，继续收包
        if (count < packEndIndex) {
            return count;
        }
        //检查结尾是否正确
        if (checkEnd(buf, (packEndIndex-END_LEN))) {
            // startIndex is 0 here, so the fields are read from offsets 8, 10 and 14.
            offset = startIndex+START_LEN + LEN_LEN;
            FunNo = (short)byteArrayToShort(buf, offset);
            log("FunNo: " + FunNo);
            offset += FUNC_LEN;

            SerialNo = byteArrayToInt(buf, offset);
            offset += SERIAL_LEN;

            RepeateNo = (short)byteArrayToShort(buf, offset);
            offset += REPEATE_LEN;

            // byteArrayToShort yields 0 to 65535, so values of 32768 and above turn negative after
            // the cast and the frame is skipped.
            if (FunNo < 0 || RepeateNo<0) {
                //异常数据，需要移动包
                if (count > packEndIndex) {
                    moveBuf(buf, packEndIndex, 0,(count-packEndIndex));
                    return (count-packEndIndex);
                } else {
                    return 0;
                }
            }
            if (Len > 0) {
                if (FunNo == MSG_BUF) {
                    DataBuf = new byte[Len];
                    System.arraycopy(buf,offset,DataBuf,0,Len);
                } else {
                    Data = new String(buf,offset,Len);
                }
            }

            mRecCheck = true;
            // For example Len 10 and count 35: the frame ends at 30, the 5 trailing bytes move to
            // index 0, and 5 is returned.
            if (count > packEndIndex) {
                //需要移动包
                moveBuf(buf, packEndIndex, 0,(count-packEndIndex));
                return (count-packEndIndex);
            } else {
                return 0;
            }
        } else {
            //需要移动包
            if( count > packEndIndex ) {
                // A bad end marker drops the whole length-derived span, not just the start marker.
                moveBuf(buf,packEndIndex,0,(count-packEndIndex));
                return (count-packEndIndex);
            } else {
                return 0;
            }
        }
    }

    public abstract void dispatcherMsg(String params);

    /**
     * Compares each byte with the matching char of StartCode, so the marker must consist of
     * single-byte characters.
     */
    boolean checkStart(byte[] buf, int index) {
        if( buf == null ) {
            return false;
        }
        if (buf.length < (index + START_LEN)) {
            return false;
        }
        for (int i = 0; i < START_LEN; i++) {
            if (buf[index + i] != StartCode.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    boolean checkEnd(byte[] buf, int index) {
        if( buf == null ) {
            return false;
        }
        if (buf.length < (index+END_LEN)) {
            return false;
        }
        for (int i = 0; i < END_LEN; i++) {
            if (buf[index + i] != EndCode.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans positions 0 to count-4 and returns the first where the whole start marker matches; -1
     * if none, or if count exceeds buf.
     */
    int findStart(byte[] buf, int count) {
        if( buf == null ) {
            return -1;
        }
        if (buf.length < count) {
            return -1;
        }
        for (int i = 0; i < (count-START_LEN+1); i++) {
            if (checkStart(buf, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies one byte at a time from low to high index, which handles the overlapping left shifts
     * used here (desIndex below srcIndex); returns false without copying when the range runs past
     * the array.
     */
    public static boolean moveBuf(byte[] data, int srcIndex, int desIndex, int len) {
        if( data == null ) {
            return false;
        }
        int max = (srcIndex > desIndex ? srcIndex : desIndex);
        if( data.length < max ) {
            return false;
        }

        if (data.length < max + len) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            data[desIndex + i] = data[srcIndex + i];
        }
        return true;
    }
    /**
     * Reads 4 bytes big-endian, e.g. {0,0,1,2} gives 258; returns -1 when the bytes are not there,
     * which callers cannot tell apart from a stored -1.
     */
    public static int byteArrayToInt(byte[] b,int start){
        if( b == null || b.length < (start+LEN_LEN) || start<0) return -1;
        return   b[start + 3] & 0xFF |
                (b[start + 2] & 0xFF) << 8 |
                (b[start + 1] & 0xFF) << 16 |
                (b[start + 0] & 0xFF) << 24;
    }

    /**
     * Inverse of byteArrayToInt: 258 becomes {0,0,1,2}.
     */
    public static byte[] intToByteArray(int a) {
        byte[] ret = new byte[4];
        ret[0] = (byte)(( a >> 24) & 0xFF );
        ret[1] = (byte)(( a >> 16) & 0xFF );
        ret[2] = (byte)(( a >> 8) & 0xFF );
        ret[3] = (byte)(a & 0xFF);
        return ret;
    }

    /**
     * Reads 2 bytes big-endian as an unsigned value, e.g. {0x27,0x76} gives 10102; -1 when out of
     * range.
     */
    public static int byteArrayToShort(byte[] b,int start){
        if( b == null || b.length < (start+2) || start<0 ) return -1;
        return   b[start + 1] & 0xFF | (b[start + 0] & 0xFF) << 8;
    }
    /**
     * Writes the low 16 bits big-endian; higher bits of a are dropped.
     */
    public static byte[] shortToByteArray(int a) {
        byte[] ret = new byte[2];
        ret[0] = (byte)(( a >> 8) & 0xFF );
        ret[1] = (byte)(a & 0xFF);
        return ret;
    }

    /**
     * Empty, so the parse logging above prints nothing unless a subclass overrides it.
     */
    void log(String log) {
    }
}
