package app.ar;

import com.google.ar.core.j0_2;
import h.k0_2;
import i1.b0_2;
import i1.f0_2;
import i1.z_2;

// Library copies moved unchanged out of TaggedHolder.java (ZXing RSS-expanded decoder and MinimalEncoder, FragmentStore, TwilightState, dynamicanimation frame callback, WorkManager DAO); they need library internals, so this file stays out of the build.
final class TaggedHolderLibraryParts {
    public void registerFragmentState(final f0_2 stateManager) {
        i1.n_2 fragment = stateManager.c;
        final String who = fragment.f;
        // The first registration for a key wins. A later one for the same key is ignored unless
        // the entry has been nulled by unregisterFragmentState.
        if (((HashMap<?,?>) this.secondary).get(who) != null) {
            return;
        }
        ((HashMap<String, f0_2>) this.secondary).put(fragment.f, stateManager);
        if (z_2.E(2)) {
            fragment.toString();
        }
    }

    public void unregisterFragmentState(final f0_2 stateManager) {
        final i1.n_2 fragment = stateManager.c;
        if (fragment.B) {
            ((b0_2) this.tertiary).b(fragment);
        }
        // The entry is overwritten with null rather than removed. Lookups and listings skip null
        // values, and registerFragmentState accepts the same key again.
        if (((HashMap<String, f0_2>) this.secondary).put(fragment.f, null) == null) {
            return;
        }
        if (z_2.E(2)) {
            fragment.toString();
        }
    }

    /**
     * A duplicate is rejected before anything is added. The membership check runs outside the
     * lock, and only the add runs inside it.
     */
    public void addFragment(final i1.n_2 fragment) {
        if (((ArrayList) this.primary).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        synchronized (((ArrayList<i1.n_2>) this.primary)) {
            ((ArrayList<i1.n_2>) this.primary).add(fragment);
        }
        fragment.l = true;
    }

    @Override
    public void onCancel() {
        final View view = (View) this.primary;
        view.clearAnimation();
        ((ViewGroup) this.secondary).endViewTransition(view);
        ((i1.e_2) this.tertiary).d();
    }

    /**
     * Fields are decoded back to back until one ends without advancing the position, and that
     * field's text is still appended. A carried remainder from one field seeds the next field's
     * buffer.
     */
    public String decodeAll(StringBuilder out, int position) throws FormatException, NotFoundException {
        String remaining = null;
        while (true) {
            g5.j field = decodeField(remaining, position);
            String parsed = g5.m_2.a(field.b);
            if (parsed != null) {
                out.append(parsed);
            }
            remaining = field.d ? String.valueOf(field.c) : null;
            int next = field.a;
            if (position == next) {
                return out.toString();
            }
            position = next;
        }
    }

    // Decodes one field, switching between the numeric, alphanumeric and ISO/IEC 646 encodings.
    public g5.j decodeField(String prefix, int position) throws FormatException {
        BitArray bits = (BitArray) this.primary;
        g5.h_2 state = (g5.h_2) this.secondary;
        StringBuilder buffer = (StringBuilder) this.tertiary;
        // The buffer is shared between calls, so it is emptied first. Any carried prefix from the
        // previous field then becomes its first characters.
        buffer.setLength(0);
        if (prefix != null) {
            buffer.append(prefix);
        }
        state.b = position;
        int startPosition;
        j0_2 block;
        boolean finished;
        int endPosition;
        do {
            startPosition = state.b;
            int encoding = state.c;
            if (encoding == 2) {
                while (true) {
                    int current = state.b;
                    alphaBlock: {
                        // A character is accepted only if the 5-bit value lies in 5..15, or
                        // otherwise the 6-bit value lies in 16..62. Anything else drops through to
                        // the latch checks below.
                        if (current + 5 <= bits.getSize()) {
                            int fiveBits = readBits(current, 5, bits);
                            if (fiveBits < 5 || fiveBits >= 16) {
                                if (current + 6 > bits.getSize()) {
                                    break alphaBlock;
                                }
                                int sixBits = readBits(current, 6, bits);
                                if (sixBits < 16 || sixBits >= 63) {
                                    break alphaBlock;
                                }
                            }
                            int pos = state.b;
                            int value = readBits(pos, 5, bits);
                            g5.i decoded;
                            // Value 15 yields '$', which ends the field at once. So '$' is never
                            // appended to the buffer and serves only as the field terminator.
                            if (value == 15) {
                                pos += 5;
                                decoded = new g5.i('$', pos);
                            } else if (value >= 5 && value < 15) {
                                pos += 5;
                                value += 43;
                                decoded = new g5.i((char) value, pos);
                            } else {
                                int wide = readBits(pos, 6, bits);
                                // Six-bit values 32..57 map to char codes 65..90. Values 58..62 go
                                // through the switch, and any other value throws an
                                // IllegalStateException rather than FormatException.
                                if (wide >= 32 && wide < 58) {
                                    pos += 6;
                                    wide += 33;
                                    decoded = new g5.i((char) wide, pos);
                                } else {
                                    int symbol;
                                    switch (wide) {
                                        case 58:
                                            symbol = 42;
                                            break;
                                        case 59:
                                            symbol = 44;
                                            break;
                                        case 60:
                                            symbol = 45;
                                            break;
                                        case 61:
                                            symbol = 46;
                                            break;
                                        case 62:
                                            symbol = 47;
                                            break;
                                        default:
                                            {
                                                String message = "Decoding invalid alphanumeric value: " + wide;
                                                throw new IllegalStateException(message);
                                            }
                                    }
                                    pos += 6;
                                    decoded = new g5.i((char) symbol, pos);
                                }
                            }
                            int next = state.b = decoded.a;
                            char character = decoded.b;
                            if (character == '$') {
                                String text = buffer.toString();
                                g5.j result = new g5.j(text, next);
                                block = new j0_2(result, true);
                                break;
                            }
                            buffer.append(character);
                            continue;
                        }
                    }
                    // Three clear bits, all below bits.getSize(), switch state.c to 1 and skip them.
                    // Otherwise a matchesPattern hit switches to mode 3 and skips 5, clamped to
                    // bits.getSize(). If neither matches, state.b stays put and the outer loop ends.
                    int scan = state.b;
                    int limit = scan + 3;
                    latch: {
                        if (limit <= bits.getSize()) {
                            while (true) {
                                if (scan >= limit) {
                                    state.b += 3;
                                    state.c = 1;
                                    break latch;
                                }
                                if (bits.get(scan)) {
                                    break;
                                }
                                scan++;
                            }
                        }
                        if (matchesPattern(state.b)) {
                            int afterLatch = state.b;
                            int size = bits.getSize();
                            if (afterLatch + 5 < size) {
                                afterLatch += 5;
                                state.b = afterLatch;
                            } else {
                                state.b = size;
                            }
                            state.c = 3;
                        }
                    }
                    block = new j0_2();
                    break;
                }
                finished = block.a;
            } else if (encoding == 3) {
                while (true) {
                    int current = state.b;
                    isoBlock: {
                        // Acceptance here is 5 bits in 5..15, else 7 bits in 64..115, else 8 bits
                        // in 232..252. Values outside all three ranges are left to the latch
                        // checks.
                        if (current + 5 <= bits.getSize()) {
                            int fiveBits = readBits(current, 5, bits);
                            if (fiveBits < 5 || fiveBits >= 16) {
                                if (current + 7 > bits.getSize()) {
                                    break isoBlock;
                                }
                                int sevenBits = readBits(current, 7, bits);
                                if (sevenBits < 64 || sevenBits >= 116) {
                                    if (current + 8 > bits.getSize()) {
                                        break isoBlock;
                                    }
                                    int eightBits = readBits(current, 8, bits);
                                    if (eightBits < 232 || eightBits >= 253) {
                                        break isoBlock;
                                    }
                                }
                            }
                            int pos = state.b;
                            int value = readBits(pos, 5, bits);
                            g5.i decoded;
                            if (value == 15) {
                                pos += 5;
                                decoded = new g5.i('$', pos);
                            } else if (value >= 5 && value < 15) {
                                pos += 5;
                                value += 43;
                                decoded = new g5.i((char) value, pos);
                            } else {
                                int wide = readBits(pos, 7, bits);
                                // Seven-bit values 64..89 map to char codes 65..90, and 90..115
                                // map to 97..122.
                                if (wide >= 64 && wide < 90) {
                                    pos += 7;
                                    wide++;
                                    decoded = new g5.i((char) wide, pos);
                                } else if (wide >= 90 && wide < 116) {
                                    pos += 7;
                                    wide += 7;
                                    decoded = new g5.i((char) wide, pos);
                                } else {
                                    int symbol;
                                    switch (readBits(pos, 8, bits)) {
                                        case 232:
                                            symbol = 33;
                                            break;
                                        case 233:
                                            symbol = 34;
                                            break;
                                        case 234:
                                            symbol = 37;
                                            break;
                                        case 235:
                                            symbol = 38;
                                            break;
                                        case 236:
                                            symbol = 39;
                                            break;
                                        case 237:
                                            symbol = 40;
                                            break;
                                        case 238:
                                            symbol = 41;
                                            break;
                                        case 239:
                                            symbol = 42;
                                            break;
                                        case 240:
                                            symbol = 43;
                                            break;
                                        case 241:
                                            symbol = 44;
                                            break;
                                        case 242:
                                            symbol = 45;
                                            break;
                                        case 243:
                                            symbol = 46;
                                            break;
                                        case 244:
                                            symbol = 47;
                                            break;
                                        case 245:
                                            symbol = 58;
                                            break;
                                        case 246:
                                            symbol = 59;
                                            break;
                                        case 247:
                                            symbol = 60;
                                            break;
                                        case 248:
                                            symbol = 61;
                                            break;
                                        case 249:
                                            symbol = 62;
                                            break;
                                        case 250:
                                            symbol = 63;
                                            break;
                                        case 251:
                                            symbol = 95;
                                            break;
                                        case 252:
                                            symbol = 32;
                                            break;
                                        default:
                                            // Unlike the other branch, an unknown 8-bit value here
                                            // throws the checked FormatException.
                                            throw FormatException.getFormatInstance();
                                    }
                                    pos += 8;
                                    decoded = new g5.i((char) symbol, pos);
                                }
                            }
                            int next = state.b = decoded.a;
                            char character = decoded.b;
                            if (character == '$') {
                                String text = buffer.toString();
                                g5.j result = new g5.j(text, next);
                                block = new j0_2(result, true);
                                break;
                            }
                            buffer.append(character);
                            continue;
                        }
                    }
                    int scan = state.b;
                    int limit = scan + 3;
                    latch: {
                        if (limit <= bits.getSize()) {
                            while (true) {
                                if (scan >= limit) {
                                    state.b += 3;
                                    state.c = 1;
                                    break latch;
                                }
                                if (bits.get(scan)) {
                                    break;
                                }
                                scan++;
                            }
                        }
                        // Same latch rules as the other branch, except that a pattern hit switches
                        // state.c to 2.
                        if (matchesPattern(state.b)) {
                            int afterLatch = state.b;
                            int size = bits.getSize();
                            if (afterLatch + 5 < size) {
                                afterLatch += 5;
                                state.b = afterLatch;
                            } else {
                                state.b = size;
                            }
                            state.c = 2;
                        }
                    }
                    block = new j0_2();
                    break;
                }
                finished = block.a;
            } else {
                while (true) {
                    int current = state.b;
                    int size = bits.getSize();
                    boolean numericAvailable;
                    check: {
                        // With at least 7 bits left, the numeric path is refused only when the
                        // first four bits are all clear. With fewer than 7 bits left, it is taken
                        // when at least 4 remain.
                        if (current + 7 <= size) {
                            int scan = current;
                            while (true) {
                                int limit = current + 3;
                                if (scan >= limit) {
                                    numericAvailable = bits.get(limit);
                                    break check;
                                }
                                if (bits.get(scan)) {
                                    break;
                                }
                                scan++;
                            }
                            numericAvailable = true;
                        } else {
                            current += 4;
                            if (current > size) {
                                numericAvailable = false;
                            } else {
                                numericAvailable = true;
                            }
                        }
                    }
                    // The check above rejects a leading 0000 when at least 7 bits remain. So the
                    // 7-bit value read below is at least 8 and never goes negative after
                    // subtracting 8.
                    if (numericAvailable) {
                        int pos = state.b;
                        int end = pos + 7;
                        g5.k_2 numeric;
                        // With fewer than 7 bits left, a 4-bit value is read and the position
                        // jumps to bits.getSize(). A value of 0 ends the field with no remainder. Any
                        // other value yields one digit one lower, so 5 gives 4, and that digit is
                        // followed by an end marker.
                        if (end > bits.getSize()) {
                            int value = readBits(pos, 4, bits);
                            if (value == 0) {
                                int available = bits.getSize();
                                numeric = new g5.k_2(available, 10, 10);
                            } else {
                                int available = bits.getSize();
                                value--;
                                numeric = new g5.k_2(available, value, 10);
                            }
                        } else {
                            // Two digits share one 7-bit value, and a digit of 10 marks the end of
                            // the field. Raw 100 gives 92, which splits into 8 and 4. Even the
                            // largest raw value, 127, gives only 10 and 9, so the pair 10 and 10
                            // can only come from the 4-bit tail.
                            int value = readBits(pos, 7, bits) - 8;
                            int firstDigit = value / 11;
                            int secondDigit = value % 11;
                            numeric = new g5.k_2(end, firstDigit, secondDigit);
                        }
                        int newPosition = numeric.a;
                        state.b = newPosition;
                        int first = numeric.b;
                        boolean firstIsFnc1 = first == 10;
                        int second = numeric.c;
                        // When the first digit is the end marker, the field ends, and the second
                        // digit becomes the carried remainder unless it is also 10.
                        if (firstIsFnc1) {
                            g5.j result;
                            if (second == 10) {
                                String text = buffer.toString();
                                result = new g5.j(text, newPosition);
                            } else {
                                String text = buffer.toString();
                                result = new g5.j(text, newPosition, second);
                            }
                            block = new j0_2(result, true);
                        } else {
                            buffer.append(first);
                            if (second != 10) {
                                buffer.append(second);
                                continue;
                            }
                            int afterPosition = state.b;
                            String text = buffer.toString();
                            g5.j result = new g5.j(text, afterPosition);
                            block = new j0_2(result, true);
                        }
                    } else {
                        // This only runs when the numeric check failed. A latch is taken only if
                        // the next up to four bits before bits.getSize() are all clear and at least one
                        // bit is left. It then skips 4, which can move state.b past bits.getSize().
                        int pos = state.b;
                        boolean toAlphanumeric;
                        latchCheck: {
                            if (pos + 1 <= bits.getSize()) {
                                int offset = 0;
                                while (true) {
                                    if (offset < 4) {
                                        int index = offset + pos;
                                        if (index < bits.getSize()) {
                                            if (bits.get(index)) {
                                                break;
                                            }
                                            offset++;
                                            continue;
                                        }
                                    }
                                    toAlphanumeric = true;
                                    break latchCheck;
                                }
                            }
                            toAlphanumeric = false;
                        }
                        if (toAlphanumeric) {
                            state.c = 2;
                            state.b += 4;
                        }
                        block = new j0_2();
                    }
                    finished = block.a;
                    break;
                }
            }
            endPosition = state.b;
        } while ((startPosition != endPosition || finished) && !finished);
        g5.j result = (g5.j) block.b;
        // A field that ended on an end marker followed by a digit passes that digit on. decodeAll
        // turns it into the next field's prefix.
        if (result != null && result.d) {
            String text = buffer.toString();
            int remainder = result.c;
            return new g5.j(text, endPosition, remainder);
        }
        String text = buffer.toString();
        return new g5.j(text, endPosition);
    }

    /**
     * The id is bound at index 1, or bound as null. In the finally block, the transaction ends and
     * the statement is released even if executing the statement throws.
     */
    public void deleteForId(String id) {
        WorkDatabase database = (WorkDatabase_Impl) this.primary;
        database.assertNotMainThread();
        SharedSQLiteStatement statementHolder = (h_2) this.secondary;
        SupportSQLiteStatement statement = statementHolder.acquire();
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            statementHolder.release(statement);
        }
    }

    public i1.n_2 getActiveFragment(String who) {
        f0_2 stateManager = (f0_2) ((HashMap) this.secondary).get(who);
        if (stateManager != null) {
            return stateManager.c;
        }
        return null;
    }

    /**
     * Checks each registered fragment and then searches inside it through fragment.u.c. Null
     * entries from unregistering are skipped.
     */
    public i1.n_2 findFragment(String who) {
        for (f0_2 stateManager : (Collection<f0_2>) ((HashMap) this.secondary).values()) {
            if (stateManager != null) {
                i1.n_2 fragment = stateManager.c;
                if (!who.equals(fragment.f)) {
                    fragment = fragment.u.c.findFragment(who);
                }
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    public ArrayList getActiveStates() {
        ArrayList list = new ArrayList<>();
        for (f0_2 stateManager : (Collection<f0_2>) ((HashMap) this.secondary).values()) {
            if (stateManager != null) {
                list.add(stateManager);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        switch(this.kind) {
            default:
                return super.toString();
            case 11:
                // This flush moves pending bytes into secondary, so calling toString changes the
                // holder's state. It returns "" when nothing was ever flushed.
                this.flushCharBuffer();
                final StringBuilder sb = (StringBuilder) this.secondary;
                String s;
                if (sb == null) {
                    s = "";
                }
                else {
                    s = sb.toString();
                }
                return s;
            case 9:
                final StringBuilder sb2 = new StringBuilder();
                final Iterator<Object> iterator = ((ArrayList<Object>) this.primary).iterator();
                o5.e_2 previous = null;
                while (iterator.hasNext()) {
                    final o5.e_2 segment = (o5.e_2)iterator.next();
                    if (previous != null) {
                        sb2.append(",");
                    }
                    sb2.append(segment.toString());
                    previous = segment;
                }
                return sb2.toString();
        }
    }

    /**
     * Each segment costs 4 bits plus its count bits, except where a branch replaces that total.
     * Ordinal 1 with 8 characters adds 2×10 + 7 = 27 bits. Ordinal 2 with 5 characters adds 2×11 +
     * 6 = 28 bits. Ordinal 4 adds 8 bits per segment.a(), ordinal 6 adds 13 bits per character,
     * and ordinal 5 is countBits + 12. Other ordinals add nothing further.
     */
    public int calculateBitLength(final com.google.zxing.qrcode.decoder.Version version) {
        final ArrayList segments = (ArrayList) this.primary;
        final int size = segments.size();
        int total = 0;
        int index = 0;
        while (index < size) {
            final Object item = segments.get(index);
            index++;
            final o5.e_2 segment = (o5.e_2) item;
            final int characterCount = segment.d;
            final Mode mode = segment.a;
            final int countBits = mode.getCharacterCountBits(version);
            int bits = countBits + 4;
            final int ordinal = mode.ordinal();
            int remainderBits = 4;
            if (ordinal != 1) {
                int oddBits = 6;
                if (ordinal != 2) {
                    if (ordinal != 4) {
                        if (ordinal != 5) {
                            if (ordinal == 6) {
                                bits += characterCount * 13;
                            }
                        } else {
                            bits = countBits + 12;
                        }
                    } else {
                        bits += segment.a() * 8;
                    }
                } else {
                    final int pairBits = characterCount / 2 * 11 + bits;
                    if (characterCount % 2 != 1) {
                        oddBits = 0;
                    }
                    bits = pairBits + oddBits;
                }
            } else {
                final int groupBits = characterCount / 3 * 10 + bits;
                final int rest = characterCount % 3;
                if (rest != 1) {
                    remainderBits = rest == 2 ? 7 : 0;
                }
                bits = groupBits + remainderBits;
            }
            total += bits;
        }
        return total;
    }

    public TaggedHolder(WorkDatabase_Impl database) {
        kind = 0;
        this.primary = database;
        new b_2(database, 4);
        secondary = new h_2(database, 2);
        tertiary = new h_2(database, 3);
    }

    /**
     * state.c starts at 1, so the first field begins in the branch that handles neither 2 nor 3.
     */
    public TaggedHolder(BitArray bits) {
        kind = 4;
        g5.h_2 state = new g5.h_2(0);
        state.b = 0;
        state.c = 1;
        secondary = state;
        tertiary = new StringBuilder();
        this.primary = bits;
    }

    public TaggedHolder(Context context, LocationManager locationManager) {
        kind = 5;
        tertiary = new k0_2();
        this.primary = context;
        secondary = locationManager;
    }

    public TaggedHolder(androidx.lifecycle.f0_2 source) {
        kind = 3;
        kind = 3;
        this.primary = source;
        secondary = Choreographer.getInstance();
        tertiary = new d1.a_2(this);
    }

    /**
     * Rebuilds the segment list from a chain of edges that is linked from the last one back to the
     * first. Prepending at index 0 keeps the list in front-to-back order.
     */
    public TaggedHolder(m5.a_2 encoder, com.google.zxing.qrcode.decoder.Version version, o5.d_2 lastEdge) {
        kind = 9;
        tertiary = encoder;
        this.primary = new ArrayList<>();
        int firstIndex = 0;
        o5.d_2 edge = lastEdge;
        int characterLength = 0;
        int needsEci = 0;
        int lowerBound;
        Mode eci;
        // Walks the edges back to front and prepends one segment per mode or charset change.
        while (true) {
            eci = Mode.ECI;
            lowerBound = 1;
            if (edge == null) {
                break;
            }
            int charsetIndex = edge.c;
            // Character counts add up across edges until a mode or charset change closes the
            // current segment.
            characterLength += edge.d;
            o5.d_2 previous = edge.e;
            Mode mode = edge.a;
            int switchesCharset;
            if (mode == Mode.BYTE && previous == null && charsetIndex != 0 || previous != null && charsetIndex != previous.c) {
                switchesCharset = 1;
            } else {
                switchesCharset = 0;
            }
            if (switchesCharset == 0) {
                // needsEci becomes 1 once any edge switches charset, and it stays 1 for the rest
                // of the walk. lowerBound is reset to 1 at the top of each pass, so it is 1 again
                // after the loop.
                lowerBound = needsEci;
            }
            if (previous == null || previous.a != mode || switchesCharset != 0) {
                ((ArrayList) this.primary).add(0, new o5.e_2(this, mode, edge.b, charsetIndex, characterLength));
                characterLength = 0;
            }
            if (switchesCharset != 0) {
                ((ArrayList) this.primary).add(0, new o5.e_2(this, eci, edge.b, edge.c, 0));
            }
            needsEci = lowerBound;
            edge = previous;
        }
        boolean gs1Format = encoder.a;
        ErrorCorrectionLevel ecLevel = (ErrorCorrectionLevel) encoder.d;
        if (gs1Format) {
            // With gs1Format set, lastEdge must not be null, because get(0) on an empty list
            // throws.
            o5.e_2 first = (o5.e_2) ((ArrayList) this.primary).get(0);
            if (first != null && first.a != eci && needsEci != 0) {
                ((ArrayList) this.primary).add(0, new o5.e_2(this, eci, 0, 0, 0));
            }
            // The FNC1 segment goes first, or second when the list starts with an ECI segment.
            o5.e_2 head = (o5.e_2) ((ArrayList) this.primary).get(0);
            ((ArrayList) this.primary).add(head.a == eci ? 1 : firstIndex, new o5.e_2(this, Mode.FNC1_FIRST_POSITION, 0, 0, 0));
        }
        int versionNumber = version.getVersionNumber();
        int upperBound = 26;
        int sizeGroup = (versionNumber <= 9 ? 1 : versionNumber <= 26 ? 2 : 3) - 1;
        // With sizeGroup 0 the search stays within versions 1..9, with 1 within 10..26, and
        // otherwise within 27..40.
        if (sizeGroup != 0) {
            if (sizeGroup != 1) {
                lowerBound = 27;
                upperBound = 40;
            } else {
                lowerBound = 10;
            }
        } else {
            upperBound = 9;
        }
        // The bit length is computed once, with the count widths of the starting version, and then
        // reused for every candidate version.
        int bitLength = calculateBitLength(version);
        // Grows to the first version that fits, then shrinks while a smaller one still fits.
        for (; versionNumber < upperBound && !o5.b_2.c(bitLength, com.google.zxing.qrcode.decoder.Version.getVersionForNumber(versionNumber), ecLevel); versionNumber++) {}
        // If no version up to upperBound fits, the growing loop stops at upperBound without an
        // error. Shrinking then never goes below lowerBound.
        for (; versionNumber > lowerBound && o5.b_2.c(bitLength, com.google.zxing.qrcode.decoder.Version.getVersionForNumber(versionNumber - 1), ecLevel); versionNumber--) {}
        secondary = com.google.zxing.qrcode.decoder.Version.getVersionForNumber(versionNumber);
    }
}
