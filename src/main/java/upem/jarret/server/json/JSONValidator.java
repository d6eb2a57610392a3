/*
 * Checks, without building any values, that a ByteBuffer holds well-formed JSON, reading bytes
 * from the buffer's current position onward. Each value reader starts just after the value's first
 * byte has been consumed. It returns the next non-whitespace byte after the value (the ',', ']' or
 * '}' the caller branches on), or -1 when the bytes are malformed or run out. parse uses this to
 * check one fixed message: each key must be one of eight known names, JobId and Task must be
 * quoted digits equal to the expected numbers, and Answer must be an object holding only scalars
 * or arrays of scalars. The buffer must be in read mode with its position at the start of the
 * text; nothing rewinds it, so each later call continues from where the previous one stopped.
 */
package upem.jarret.server.json;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONValidator {
    private static Logger Logger = LoggerFactory.getLogger(JSONValidator.class);

    /**
     * Indices into fieldsRead, returned by readFieldWoFL; they must stay distinct and below
     * NB_FIELDS, which sizes that array.
     */
    public static final int FIELD_WORKER_VERSION = 0;

    public static final int FIELD_WORKER_URL = 1;

    public static final int FIELD_WORKER_CLASS_NAME = 2;

    public static final int FIELD_TASK = 3;

    public static final int FIELD_JOB_ID = 4;

    public static final int FIELD_CLIENT_ID = 5;

    public static final int FIELD_ANSWER = 6;

    public static final int FIELD_ERROR = 7;

    public static final int NB_FIELDS = 8;

    /**
     * Structural bytes compared against the bytes the readers return; being byte constants they
     * also serve as case labels in switches on those results.
     */
    public static final byte START_OBJECT = '{';
    public static final byte END_OBJECT = '}';
    public static final byte START_ARRAY = '[';
    public static final byte END_ARRAY = ']';
    public static final byte DOUBLE_QUOTE = '"';
    private static final byte COMA = ',';
    /**
     * The shared cursor: every reader advances its position, so the order of calls decides which
     * byte each reader sees.
     */
    private final ByteBuffer inBuffer;
    /**
     * One flag per known key, set while parse runs, so repeated keys are rejected and the keys
     * present can be checked at '}'.
     */
    private final boolean[] fieldsRead = new boolean[NB_FIELDS];

    /**
     * Stores the given buffer reference as is; every later read advances that buffer's position.
     */
    public JSONValidator(ByteBuffer inBuffer) {
        this.inBuffer = inBuffer;
    }

    /**
     * Returns true only when the text from the position is an object whose keys are all known
     * names, none repeated, with WorkerVersion, WorkerURL, WorkerClassName, Task, JobId and
     * ClientId present and exactly one of Answer and Error. An empty object fails because a key
     * must follow '{'. Bytes after the closing '}' are not examined.
     */
    public boolean parse(long jobId, int jobTaskNumber) {
        if(nextNonWS() != START_OBJECT){
            // TODO SynPaxError
            return false;
        }
        // Clears flags left by an earlier call, so the same validator can check another message.
        for (int i = 0; i < NB_FIELDS; i++) {
            fieldsRead[i] = false;
        }
        for (; ; ) {
            // Each pass handles one key-value pair; it is entered after '{' or after a ',' already
            // consumed by the previous value's reader, so a quote must come next.
            if(nextNonWS() != DOUBLE_QUOTE){
                // TODO SynPaxError
                return false;
            }
            // Consumes the key through its closing quote and gives its FIELD_ index, or -1 for an
            // unknown or truncated name; matching is case-sensitive, so "task" fails.
            int field = readFieldWoFL();
            if (field == -1)
                return false; // TODO SynPaxError
            // A second occurrence of any key fails, e.g. two Answer keys.
            if (fieldsRead[field])
                return false; // TODO SynPaxError
            fieldsRead[field] = true;
            if(nextNonWS() != ':'){
                // TODO SynPaxError
                return false;
            }
            byte next;
            // Each branch checks the value's opening byte, then hands off to a reader that returns
            // the delimiter after the value.
            switch (field) {
                case FIELD_ANSWER:
                    if(nextNonWS() != START_OBJECT){
                        // TODO SynPaxError
                        return false;
                    }
                    // Answer values may be scalars or arrays of scalars; a nested object or array
                    // of arrays inside Answer fails in the flat readers.
                    next = readFlatObjectWoFL();
                    break;
                case FIELD_TASK:
                    if(nextNonWS() != DOUBLE_QUOTE){
                        // TODO SynPaxError
                        return false;
                    }
                    // The Task string must hold only digits whose value equals jobTaskNumber,
                    // widened to long.
                    next = readStringWoFLencoding(jobTaskNumber);
                    break;
                case FIELD_JOB_ID:
                    if(nextNonWS() != DOUBLE_QUOTE){
                        // TODO SynPaxError
                        return false;
                    }
                    next = readStringWoFLencoding(jobId);
                    break;
                default:
                    if(nextNonWS() != DOUBLE_QUOTE){
                        // TODO SynPaxError
                        return false;
                    }
                    // WorkerVersion, WorkerURL, WorkerClassName, ClientId and Error accept any
                    // valid JSON string; a number or literal fails because a quote is required.
                    next = readStringWoFL();
                    break;
            }
            switch (next) {
                case END_OBJECT:
                    // Presence is checked only at the closing brace, so keys may come in any
                    // order.
                    if (fieldsRead[FIELD_WORKER_VERSION] && fieldsRead[FIELD_WORKER_URL]
                            && fieldsRead[FIELD_WORKER_CLASS_NAME] && fieldsRead[FIELD_TASK]
                            && fieldsRead[FIELD_JOB_ID] && fieldsRead[FIELD_CLIENT_ID]) {
                        // Exactly one of the two: Answer alone or Error alone passes; both, or
                        // neither, fails.
                        if ((fieldsRead[FIELD_ANSWER] || fieldsRead[FIELD_ERROR])
                                && !(fieldsRead[FIELD_ANSWER] && fieldsRead[FIELD_ERROR])) {
                            return true;
                        } else {
                            // TODO Either 'answer' or 'error' but not both
                            return false;
                        }
                    } else {
                        // TODO All fields except 'error' or 'answer' must be set
                        return false;
                    }
                // The comma was consumed by the value reader; the next pass expects the next key's
                // quote.
                case COMA:
                    continue;
                // This also catches -1 from any reader, so malformed values and truncated input
                // end here.
                default:
                    // TODO SynPaxError
                    return false;
            }
        }
    }

    // Reads a quoted decimal number (opening quote already consumed) and checks it equals expectedValue
    private byte readStringWoFLencoding(long expectedValue) {
        // res builds the digits as a decimal number; e.g. expectedValue 42 with input 42" gives 4,
        // then 42, then the quote matches and the byte after the string is returned.
        long res = 0;
        for(;;){
            if(!inBuffer.hasRemaining())  return -1;
            byte currentByte = inBuffer.get();
            if(currentByte ==DOUBLE_QUOTE){
                // An empty string leaves res at 0, so it matches only an expected value of 0.
                if(expectedValue==res) return nextNonWS();
                else return -1;
            }
            // Signs, spaces and escapes inside the quotes fail; leading zeros do not, so 042 still
            // matches 42.
            if(!isDigit(currentByte))  return -1;
            res = res*10 + (currentByte - '0');
            // Stops as soon as the running value exceeds the expected one, e.g. 420 against 42
            // fails at the third digit, so long digit runs are not read to their end.
            if(res>expectedValue) return -1;
        }
    }

    /**
     * Skips leading whitespace, requires '{' and validates one object at any nesting depth;
     * returns 0 with the position just after the closing '}', or -1.
     */
    public int parseObject() {
        Logger.trace("Starting parseObject");
        if(nextNonWS() != START_OBJECT){
            Logger.trace("Failed to find {");
            return -1;
        }
        return parseObjectWoFL();
    }

    /**
     * Same as parseObject, but every value must be a scalar or an array of scalars.
     */
    public int parseFlatObject() {
        Logger.trace("Starting parseObject");
        if(nextNonWS() != START_OBJECT){
            Logger.trace("Failed to find {");
            return -1;
        }
        return parseFlatObjectWoFL();
    }

    /**
     * Called with '{' already consumed; returns 0 once the matching '}' has been consumed, without
     * reading past it, or -1. The first byte chooses between an empty object and the key loop.
     */
    private byte parseObjectWoFL() {
        switch (nextNonWS()) {
            case DOUBLE_QUOTE:
                for(;;) {
                    byte read;
                    // A key may be any valid string; readStringWoFL returns the byte after its
                    // closing quote, which must be the colon.
                    if ((read = readStringWoFL()) != ':'){
                        Logger.trace("readStringWoFL for field returned {}", read);
                        return -1;
                    }
                    Logger.trace("Read field name + COLON");
                    // readValue consumes the value and returns the delimiter after it; inside an
                    // object only ',' or '}' may follow.
                    switch (read = readValue()) {
                        case COMA:
                            // After a comma another key must start, so a trailing comma as in
                            // {"a":1,} fails here.
                            if (nextNonWS() != DOUBLE_QUOTE) {
                                Logger.trace("Failed to find QUOTE after COMA");
                                return -1;
                            }
                            break;
                        case END_OBJECT:
                            Logger.trace("Finished parsing OBJECT");
                            return 0;
                        default:
                            Logger.trace("readValue returned :" + read);
                            return -1;
                    }
                }
            // The '}' was consumed by the switch's nextNonWS, so {} returns 0 with the position
            // just after it.
            case END_OBJECT:
                Logger.trace("Finish parsing an empty Object at {}", inBuffer.position());
                return 0;
            default:
                Logger.trace("Failed to find start of a QUOTE or END_OBJECT");
                return -1;
        }
    }

    /**
     * Mirror of parseObjectWoFL that reads values with readFlatValue, so {"a":[1,2]} passes while
     * {"a":{}} and {"a":[[1]]} fail.
     */
    public byte parseFlatObjectWoFL() {
        switch (nextNonWS()) {
            case DOUBLE_QUOTE:
                for(;;) {
                    byte read;
                    if ((read = readStringWoFL()) != ':'){
                        Logger.trace("readStringWoFL for field returned {}", read);
                        return -1;
                    }
                    Logger.trace("Read field name + COLON");
                    switch (read = readFlatValue()) {
                        case COMA:
                            if (nextNonWS() != DOUBLE_QUOTE) {
                                Logger.trace("Failed to find QUOTE after COMA");
                                return -1;
                            }
                            break;
                        case END_OBJECT:
                            Logger.trace("Finished parsing OBJECT");
                            return 0;
                        default:
                            Logger.trace("readValue returned :" + read);
                            return -1;
                    }
                }
            case END_OBJECT:
                Logger.trace("Finish parsing an empty Object at {}", inBuffer.position());
                return 0;
            default:
                Logger.trace("Failed to find start of a QUOTE or END_OBJECT");
                return -1;
        }
    }

    /**
     * Turns parseObjectWoFL's 0/-1 into the reader convention by reading the delimiter after '}',
     * which lets an object be a value inside arrays and other objects.
     */
    private byte readObjectWoFL() {
        if(parseObjectWoFL() == 0) return nextNonWS();
        else return -1;
    }

    /**
     * Same adaptation for flat objects; parse uses it for the Answer value.
     */
    private byte readFlatObjectWoFL() {
        if(parseFlatObjectWoFL() == 0) return nextNonWS();
        else return -1;
    }

    /**
     * Skips whitespace before the value and consumes its first byte, then dispatches on it.
     */
    public byte readValue() {
        return readValue(nextNonWS());
    }

    /**
     * Dispatches on a first byte the caller has already consumed; each reader resumes right after
     * it. Objects and arrays call back into this method for their members, so nesting works by
     * recursion.
     */
    public byte readValue(byte firstByte){
        Logger.trace("Starting readValue");
        switch (firstByte) {
            case START_OBJECT:
                Logger.trace("Read first letter of an object: {}", (char) firstByte);
                return readObjectWoFL();
            case START_ARRAY:
                Logger.trace("Read first letter of an array: {}", (char) firstByte);
                return readArrayWoFL();
            case DOUBLE_QUOTE:
                Logger.trace("Read first letter of a string: {}", (char) firstByte);
                return readStringWoFL();
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                Logger.trace("Read first letter of a number : {}", (char) firstByte);
                // The sign or first digit is passed on because it is part of the number grammar
                // readNumber checks.
                return readNumber(firstByte);
            case 'f':
                Logger.trace("Read first letter of false: {}", (char) firstByte);
                return readFalseWoFL();
            case 't':
                Logger.trace("Read first letter of true: {}", (char) firstByte);
                return readTrueWoFL();
            case 'n':
                Logger.trace("Read first letter of null: {}", (char) firstByte);
                return readNullWoFL();
            default:
                // Any other start fails, including -1 from exhausted input and a stray ']' or '}'.
                return -1;
        }
    }
    /**
     * Called after '[' is consumed; returns the byte after the matching ']', or -1. firstNonWS
     * carries each element's first byte into readValue(byte), since it had to be read to detect an
     * empty array.
     */
    public byte readArrayWoFL() {
        Logger.trace("Starting readArrayWoFL");
        byte firstNonWS = nextNonWS();
        if(firstNonWS == END_ARRAY)  return nextNonWS();
        for (; ; ) {
            // The element's reader returns its delimiter: ']' ends the array, ',' loads the next
            // element's first byte, so [1,] fails because ']' is not a valid value start.
            switch (readValue(firstNonWS)) {
                case END_ARRAY:
                    return nextNonWS();
                case COMA:
                    firstNonWS = nextNonWS();
                    break;
                default:
                    return -1;
            }
        }
    }

    /**
     * Like readArrayWoFL but elements must be scalars, so arrays of arrays or objects are rejected.
     */
    public byte readFlatArrayWoFL() {
        // Elements go through readBaseValue, which has no case for '[' or '{'.
        Logger.trace("Starting readArrayWoFL");
        byte firstNonWS = nextNonWS();
        if(firstNonWS == END_ARRAY)  return nextNonWS();
        for (; ; ) {
            switch (readBaseValue(firstNonWS)) {
                case END_ARRAY:
                    return nextNonWS();
                case COMA:
                    firstNonWS = nextNonWS();
                    break;
                default:
                    return -1;
            }
        }
    }

    /**
     * The four JSON whitespace bytes; any other byte, e.g. a form feed, is treated as content.
     */
    private static boolean isWS(byte b) {
        return b == ' ' || b == '\t' || b == '\n' || b == '\r';
    }

    /**
     * Consumes whitespace plus the first byte after it and returns that byte, or -1 when the
     * buffer ends first; every reader reports its delimiter this way.
     */
    private byte nextNonWS() {
        for (; ; ) {
            if (!inBuffer.hasRemaining()) {
                return -1;
            }
            byte currentByte = inBuffer.get();
            if (!isWS(currentByte)) return currentByte;
        }
    }

    /**
     * For callers that already consumed one byte past their value, as readNumber must to find
     * where digits end: that byte is returned itself unless it is whitespace.
     */
    private byte nextNonWS(byte firstByte) {
        if(!isWS(firstByte))  return firstByte;
        for (; ; ) {
            if (!inBuffer.hasRemaining()) {
                return -1;
            }
            byte currentByte = inBuffer.get();
            if (!isWS(currentByte)) return currentByte;
        }
    }

    /**
     * Scalar-only dispatch on an already consumed first byte: strings, numbers, true, false and
     * null; '[' and '{' fall to default and fail.
     */
    public byte readBaseValue(byte nonSpaceByte) {
        Logger.trace("Starting readBaseValue");

        switch (nonSpaceByte) {
            case DOUBLE_QUOTE:
                Logger.trace("Read first letter of a string: {}", (char)nonSpaceByte);
                return readStringWoFL();
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                Logger.trace("Read first letter of a number : {}", (char)nonSpaceByte);
                return readNumber(nonSpaceByte);
            case 'f':
                Logger.trace("Read first letter of false: {}", (char)nonSpaceByte);
                return readFalseWoFL();
            case 't':
                Logger.trace("Read first letter of true: {}", (char)nonSpaceByte);
                return readTrueWoFL();
            case 'n':
                Logger.trace("Read first letter of null: {}", (char)nonSpaceByte);
                return readNullWoFL();
            default:
                return -1;
        }
    }

    /**
     * Reads its own first byte and accepts a scalar or an array of scalars; there is no '{' case,
     * so objects fail.
     */
    public byte readFlatValue() {
        Logger.trace("Starting readBaseValueOrArray");
        byte nonSpaceByte = nextNonWS();
        switch (nonSpaceByte) {
            case DOUBLE_QUOTE:
                Logger.trace("Read first letter of a string: {}", (char)nonSpaceByte);
                return readStringWoFL();
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                Logger.trace("Read first letter of a number : {}", (char)nonSpaceByte);
                return readNumber(nonSpaceByte);
            case 'f':
                Logger.trace("Read first letter of false: {}", (char)nonSpaceByte);
                return readFalseWoFL();
            case 't':
                Logger.trace("Read first letter of true: {}", (char)nonSpaceByte);
                return readTrueWoFL();
            case 'n':
                Logger.trace("Read first letter of null: {}", (char)nonSpaceByte);
                return readNullWoFL();
            case START_ARRAY:
                Logger.trace("Read first letter of array: {}", (char)nonSpaceByte);
                return readFlatArrayWoFL();
            default:
                return -1;
        }
    }

    /**
     * The leading 'n' was consumed by the dispatcher; the length check keeps the three get() calls
     * within the buffer's limit before the delimiter is read.
     */
    public byte readNullWoFL() {
        ByteBuffer inBuffer=this.inBuffer;
        if(inBuffer.remaining()<3) return -1;
        if(inBuffer.get()!='u') return -1;
        if(inBuffer.get()!='l') return -1;
        if(inBuffer.get()!='l') return -1;
        return nextNonWS();
    }

    /**
     * Same scheme for true, with 't' already consumed.
     */
    public byte readTrueWoFL() {
        ByteBuffer inBuffer=this.inBuffer;
        if(inBuffer.remaining()<3) return -1;
        if(inBuffer.get()!='r') return -1;
        if(inBuffer.get()!='u') return -1;
        if(inBuffer.get()!='e') return -1;
        return nextNonWS();
    }

    /**
     * Same scheme for false; four bytes must remain after the consumed 'f'.
     */
    public byte readFalseWoFL() {
        ByteBuffer inBuffer=this.inBuffer;
        if(inBuffer.remaining()<4) return -1;
        if(inBuffer.get()!='a') return -1;
        if(inBuffer.get()!='l') return -1;
        if(inBuffer.get()!='s') return -1;
        if(inBuffer.get()!='e') return -1;
        return nextNonWS();
    }

    private static boolean isDigit(byte b){
        return b >= '0' && b <= '9';
    }

    /**
     * Follows the JSON number grammar: optional '-', then a lone 0 or a digit run starting 1-9, an
     * optional fraction and an optional exponent. It must read one byte past the last digit to see
     * the end, so a number at the very end of the buffer yields -1. E.g. for -12.5e3, the final
     * loop stops on the ',' that nextNonWS(byte) then returns.
     */
    public byte readNumber(byte firstByte) {
        Logger.trace("Starting readNumber");
        byte currentByte = firstByte;
        // A '-' not followed by a digit reaches the else branch below and fails.
        if(currentByte=='-'){
            Logger.trace("First letter was a -, moving to the second letter");
            if(!inBuffer.hasRemaining()) return -1;
            currentByte = inBuffer.get();
        }
        // A leading 0 ends the integer part: in 012 the '1' is left as the terminator and the
        // caller rejects it as a delimiter.
        if(currentByte=='0'){
            Logger.trace("First digit is a 0, moving to the float part");
            if(!inBuffer.hasRemaining()) return -1;
            currentByte = inBuffer.get();
        }else if(currentByte>='1' && currentByte<='9'){
            do {
                if(!inBuffer.hasRemaining()) return -1;
                currentByte = inBuffer.get();
            }while (isDigit(currentByte));
        }else {
            Logger.trace("First letter is not a digit");
            return -1;
        }
        if(currentByte=='.'){
            if(!inBuffer.hasRemaining()) return -1;
            currentByte = inBuffer.get();
            // A fraction needs at least one digit, so 1. and 1.e5 fail.
            if(!isDigit(currentByte)) return -1;
            do {
                if(!inBuffer.hasRemaining()) return -1;
                currentByte = inBuffer.get();
            }while (isDigit(currentByte));
        }
        if(currentByte=='e' || currentByte=='E'){
            if(!inBuffer.hasRemaining()) return -1;
            currentByte = inBuffer.get();
            // The exponent sign is optional; 1e5, 1e+5 and 1e-5 all pass.
            if(currentByte == '+' || currentByte == '-') {
                if(!inBuffer.hasRemaining()) return -1;
                currentByte = inBuffer.get();
            }
            // The exponent needs at least one digit, so 1e and 1e+ fail.
            if(!isDigit(currentByte)) return -1;
            do {
                if(!inBuffer.hasRemaining()) return -1;
                currentByte = inBuffer.get();
            }while (isDigit(currentByte));
        }
        return nextNonWS(currentByte);
    }

    /**
     * Called after the opening quote; walks to the closing quote and returns the delimiter after
     * it. It checks escapes and that each multi-byte UTF-8 lead byte is followed by the right
     * number of 10xxxxxx bytes, without decoding any characters.
     */
    public byte readStringWoFL() {
        ByteBuffer inBuffer = this.inBuffer;
        // Reaching the limit before a closing quote ends the loop and returns -1.
        for (; inBuffer.hasRemaining(); ) {
            byte currentByte = inBuffer.get();
            // Java bytes are signed and are promoted to int by &, so only the tested top bits are
            // kept; e.g. 0xC3 (-61) & 0x80 gives 0x80.
            int mask=currentByte & 0x80;
            if(mask==0){  // 0xxxxxxx
                switch (currentByte) {
                    case DOUBLE_QUOTE:
                        return nextNonWS();
                    // The escape consumes the next byte too, so an escaped quote does not end the
                    // string.
                    case 0x5C:  // '\'
                        if(!inBuffer.hasRemaining()) return -1;
                        currentByte = inBuffer.get();
                        switch (currentByte) {
                            case DOUBLE_QUOTE:
                            case 0x2F:  // '/'
                            case 0x5C:  // '\'
                            case 0x62:  // b
                            case 0x66:  // f
                            case 0x6E:  // n
                            case 0x72:  // r
                            case 0x74:  // t
                                break;
                            case 0x75:  // u
                                if(!read4Hexa()) return -1;
                                break;
                            default:
                                return -1;
                        }
                        break;
                    default:
                        // Raw control bytes 0x00 to 0x1F must be escaped inside JSON strings.
                        if(currentByte<=0x1F) return -1;
                        break;
                }
                continue;

            }
            mask = currentByte & 0xE0;
            // A two-byte sequence needs one continuation byte.
            if(mask==0xC0){  // 110xxxxx
                if(!inBuffer.hasRemaining()) return -1;
                currentByte = inBuffer.get();
                mask = currentByte & 0x80;
                if(mask!=0x80) return -1;
                continue;
            }
            mask = currentByte & 0xF0;
            if(mask == 0xE0){ // 1110xxxx
                // A three-byte sequence needs two continuation bytes; the remaining() check keeps
                // both get() calls within the limit.
                if(inBuffer.remaining()<2) return -1;
                currentByte = inBuffer.get();
                mask = currentByte & 0x80;
                if(mask!=0x80) return -1;
                currentByte = inBuffer.get();
                mask = currentByte & 0x80;
                if(mask!=0x80) return -1;
                continue;
            }
            mask = currentByte & 0xF8;
            // A four-byte sequence needs three continuation bytes.
            if(mask == 0xF0){ // 11110xxx
                if(inBuffer.remaining()<3) return -1;
                currentByte = inBuffer.get();
                mask = currentByte & 0x80;
                if(mask!=0x80) return -1;
                currentByte = inBuffer.get();
                mask = currentByte & 0x80;
                if(mask!=0x80) return -1;
                currentByte = inBuffer.get();
                mask = currentByte & 0x80;
                if(mask!=0x80) return -1;
            }
        }
        return -1;
    }

    private boolean read4Hexa() {
        ByteBuffer inBuffer=this.inBuffer;
        if(inBuffer.remaining() < 4) return false;
        for (int i = 0; i < 4; i++) {
            byte currentByte = inBuffer.get();
            if ((currentByte > 0x39 || currentByte < 0x30) // 0x30 <= X <= 0x39
                    && (currentByte > 0x46 || currentByte < 0x41) // 0x41 <= X  <= 0x46
                    && (currentByte > 0x66 || currentByte < 0x61))  // 0x61 <= X <= 0x66
                return false;
        }
        return true;
    }

    /**
     * Matches a key, with its opening quote already consumed, byte by byte against the eight field
     * names, and consumes it through the closing quote. Each remaining() check ahead of a run of
     * get() calls keeps those reads within the limit. Returns the FIELD_ index or -1; on a
     * mismatch the position is left inside the key, and parse then returns false.
     */
    public int readFieldWoFL() {
        ByteBuffer inBuffer = this.inBuffer;
        byte currentByte;
        // Five bytes cover the shortest key with its quote, Task".
        if(inBuffer.remaining() < 5) return -1;
        currentByte = inBuffer.get();
        switch (currentByte){
            case 'C':
                if(inBuffer.remaining()<8) return -1;
                if(inBuffer.get()!='l') return -1;
                if(inBuffer.get()!='i') return -1;
                if(inBuffer.get()!='e') return -1;
                if(inBuffer.get()!='n') return -1;
                if(inBuffer.get()!='t') return -1;
                if(inBuffer.get()!='I') return -1;
                if(inBuffer.get()!='d') return -1;
                if(inBuffer.get()!='"') return -1;
                return FIELD_CLIENT_ID;
            case 'W':
                if(inBuffer.remaining()<10) return -1;
                if(inBuffer.get()!='o') return -1;
                if(inBuffer.get()!='r') return -1;
                if(inBuffer.get()!='k') return -1;
                if(inBuffer.get()!='e') return -1;
                if(inBuffer.get()!='r') return -1;
                currentByte = inBuffer.get();
                // The byte after Worker chooses among WorkerURL, WorkerVersion and
                // WorkerClassName.
                switch (currentByte){
                    case 'U':
                        if(inBuffer.remaining()<3) return -1;
                        if(inBuffer.get()!='R') return -1;
                        if(inBuffer.get()!='L') return -1;
                        if(inBuffer.get()!='"') return -1;
                        return FIELD_WORKER_URL;
                    case 'V':
                        if(inBuffer.remaining()<7) return -1;
                        if(inBuffer.get()!='e') return -1;
                        if(inBuffer.get()!='r') return -1;
                        if(inBuffer.get()!='s') return -1;
                        if(inBuffer.get()!='i') return -1;
                        if(inBuffer.get()!='o') return -1;
                        if(inBuffer.get()!='n') return -1;
                        if(inBuffer.get()!='"') return -1;
                        return FIELD_WORKER_VERSION;
                    case 'C':
                        if(inBuffer.remaining()<9) return -1;
                        if(inBuffer.get()!='l') return -1;
                        if(inBuffer.get()!='a') return -1;
                        if(inBuffer.get()!='s') return -1;
                        if(inBuffer.get()!='s') return -1;
                        if(inBuffer.get()!='N') return -1;
                        if(inBuffer.get()!='a') return -1;
                        if(inBuffer.get()!='m') return -1;
                        if(inBuffer.get()!='e') return -1;
                        if(inBuffer.get()!='"') return -1;
                        return FIELD_WORKER_CLASS_NAME;
                    default:
                        return -1;
                }
            case 'J':
                if(inBuffer.remaining()<5) return -1;
                if(inBuffer.get()!='o') return -1;
                if(inBuffer.get()!='b') return -1;
                if(inBuffer.get()!='I') return -1;
                if(inBuffer.get()!='d') return -1;
                if(inBuffer.get()!='"') return -1;
                return FIELD_JOB_ID;
            case 'T':
                if(inBuffer.remaining()<4) return -1;
                if(inBuffer.get()!='a') return -1;
                if(inBuffer.get()!='s') return -1;
                if(inBuffer.get()!='k') return -1;
                if(inBuffer.get()!='"') return -1;
                return FIELD_TASK;
            case 'A':
                if(inBuffer.remaining()<6) return -1;
                if(inBuffer.get()!='n') return -1;
                if(inBuffer.get()!='s') return -1;
                if(inBuffer.get()!='w') return -1;
                if(inBuffer.get()!='e') return -1;
                if(inBuffer.get()!='r') return -1;
                if(inBuffer.get()!='"') return -1;
                return FIELD_ANSWER;
            case 'E':
                if(inBuffer.remaining()<5) return -1;
                if(inBuffer.get()!='r') return -1;
                if(inBuffer.get()!='r') return -1;
                if(inBuffer.get()!='o') return -1;
                if(inBuffer.get()!='r') return -1;
                if(inBuffer.get()!='"') return -1;
                return FIELD_ERROR;
            default:
                return -1;
        }
    }
}
