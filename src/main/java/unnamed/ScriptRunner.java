/*
 * Bridges a script interpreter to the engine. Each ScriptRunner keeps one current ScriptInstance
 * frame, which the lifecycle methods start, stop, resume or destroy. invoke maps a called function
 * name onto engine, rendering, input, sound, storage and fixed-point helpers, choosing a case by
 * the name's hash code and reading positional arguments from Value objects. Calls made for side
 * effects return null; calls that produce a value write into the shared result Value and return
 * it. Drawing calls only append to RenderQueue, and several calls that reset or restart the engine
 * first run Engine.prepare and flush that queue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;


public class ScriptRunner {

    /**
     * Engine that the private helpers and the engine-changing invoke cases call into; set once by
     * the constructor.
     */
    protected Engine engine;

    /**
     * Current script frame. It may be null before the first startScript, and may still be held
     * after being destroyed, which is why the lifecycle methods check isAlive or isStopped before
     * acting.
     */
    protected ScriptInstance frame;


    /**
     * Returns value with the given bit set or cleared, e.g. setBit(5, 1, true) gives 5 | 2 = 7 and
     * setBit(7, 0, false) gives 7 & ~1 = 6. Java masks shift counts to five bits, so bit 32
     * behaves as bit 0.
     */
    private static int setBit(int value, int bit, boolean on) {
        if (!on) {
            return value & ~(1 << bit);
        }
        return value | (1 << bit);
    }

    /**
     * Single reusable return slot that every value-returning invoke case overwrites and returns. A
     * caller holding the returned reference across another invoke will see it change, so it must
     * copy the value if it needs to keep it.
     */
    protected Value result = new Value((byte)0);

    public String getName() {
        return "Script";
    }

    public ScriptRunner(Engine engine) {
        this.engine = engine;
    }

    /**
     * Replaces the current frame. A live frame is destroyed first so that two frames never run for
     * this runner at once. The new frame is created with this runner and the three numeric
     * arguments before loadScript reads the named script into it.
     */
    public final void startScript(String name, int level, int overrideA, int overrideB) {
        if (this.frame != null && this.frame.isAlive()) {
            this.frame.destroy();
        }
        this.frame = ScriptInstance.create(this, level, overrideA, overrideB, false);
        this.frame.loadScript(name);
    }

    /**
     * Counterpart of stepScript: does nothing unless a frame exists and reports itself stopped.
     */
    public final void resumeScript() {
        if (this.frame != null && this.frame.isStopped()) {
            this.frame.resume();
        }
    }

    /**
     * Destroys the frame only while it is alive, so repeated calls and calls before any start are
     * harmless no-ops; the field keeps the dead frame.
     */
    public final void stopScript() {
        if (this.frame != null && this.frame.isAlive()) {
            this.frame.destroy();
        }
    }

    /**
     * Halts the current frame by calling stop, skipping frames that are already stopped;
     * resumeScript restarts it.
     */
    public final void stepScript() {
        if (this.frame != null && !this.frame.isStopped()) {
            this.frame.stop();
        }
    }

    /**
     * Feeds message to the current frame as source text, with the same false flag each time.
     * Unlike the other lifecycle methods it does not check whether the frame is alive.
     */
    public final void postMessage(String message) {
        if (this.frame != null) {
            this.frame.loadSource(message, false);
        }
    }

    /**
     * A null value clears result rather than storing null, so scripts see an empty value.
     */
    public final void setResult(String value) {
        if (value != null) {
            this.result.setString(value);
        } else {
            this.result.clear();
        }
    }

    /**
     * Empty hook that subclasses can override; the base runner ignores the flag.
     */
    public void setFlag(boolean engineStop) {
    }

    /**
     * Default for entries queued by the custom layer case of invoke: fails with a ScriptException
     * naming the entry's data, so a subclass that queues such layers must override this.
     */
    public void customDraw(Graphics g, DrawCommand command) {
        throw new ScriptException("Don't find customDraw: " + command.data);
    }

    /**
     * Passes the request string to the engine; invoke returns its boolean to the script.
     */
    private boolean platformRequest(String name) {
        return this.engine.platformRequest(name);
    }

    /**
     * Reads an engine variable by name; invoke clears result when this returns null.
     */
    private String lookupString(String name) {
        return this.engine.getVariable(name);
    }

    /**
     * Tests one bit, e.g. isBitSet(6, 1) checks 6 & 2, which is nonzero, so it returns true.
     */
    private static boolean isBitSet(int value, int bit) {
        if ((value & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Packs 0 to 255 components into 0xRRGGBB, e.g. (255, 128, 0) gives 0xFF8000. Components are
     * not masked, so a value above 255 spills into the neighbouring channel.
     */
    private static int packRgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Arguments are read by position only, so too few arguments raise
     * ArrayIndexOutOfBoundsException, and a wrong object behind getValue raises
     * ClassCastException. Two names with equal hash codes run the same case. Every case returns
     * directly except the fall-through group, which breaks out to the custom layer code after the
     * switch.
     */
    public Value invoke(ScriptInstance frame, String funcName, Value[] args) {
        // script functions are dispatched by the hash code of their name
        switch (funcName.hashCode()) {
        case -2110871157:
            RenderQueue.setBufferEnabled(args[0].getInt(), args[1].isTrue());
            return null;
        case -2065682373:
            MenuTable.loadTable(args[0].getInt(), args[1].getString());
            return null;
        case -2061096091:
            // Uses String.substring with begin and end indexes, e.g. ("abcdef", 1, 3) gives "bc";
            // out-of-range indexes throw.
            this.result.setString(args[0].getString().substring(args[1].getInt(), args[2].getInt()));
            return this.result;
        case -2055247305:
            RandomPool.setMainSeed(args[0].getInt());
            return null;
        case -2055247304:
            RandomPool.setSeed(args[0].getInt(), args[1].getInt());
            return null;
        case -2050879850:
            this.result.setInt(RenderQueue.getBufferIndex());
            return this.result;
        case -2008248523:
            ((TextFormatter)args[0].getValue()).setMovie(args[1].getInt(), args[2].getInt());
            return null;
        case -2001811379: {
            // Each split piece is wrapped in its own Value inside a fresh list that is sized one
            // larger than the piece count.
            String[] parts = RandomPool.splitString(args[0].getString(), args[1].getString());
            ObjectList list = new ObjectList(parts.length + 1);
            for (int i = 0; i < parts.length; i++) {
                list.add(new Value(parts[i]));
            }
            this.result.setArray(list);
            return this.result;
        }
        case -1966667477:
            this.result.setInt(RandomPool.randomBelowMain(args[0].getInt()));
            return this.result;
        case -1966667476:
            this.result.setInt(RandomPool.nextRandom(args[0].getInt(), args[1].getInt()));
            return this.result;
        case -1934672952:
            ((Button)args[0].getValue()).draw();
            return null;
        case -1921341406:
            this.engine.setPaused(false);
            return null;
        case -1905666138:
            VibrationCommands.playMusic(args[0].getString(), -1);
            return null;
        case -1905666137:
            VibrationCommands.playMusic(args[0].getString(), args[1].getInt());
            return null;
        case -1819965287:
            // The key queries below answer only while the calling frame is on
            // the active chain; otherwise they return a cleared or false or zero result instead of
            // touching shared input state.
            if (frame.isActiveChain()) {
                // The held key's index selects its name; a null name clears result through
                // setResult.
                this.setResult(ColorUtil.keyNames[ColorUtil.heldKey()]);
            } else {
                this.result.clear();
            }
            return this.result;
        case -1819965286:
            if (frame.isActiveChain()) {
                this.result.setBoolean(ColorUtil.isHeld(ColorUtil.keyIndex(args[0].getString())));
            } else {
                this.result.setBoolean(false);
            }
            return this.result;
        case -1819965284:
            if (frame.isActiveChain()) {
                this.result.setBoolean(ColorUtil.isRepeating(ColorUtil.keyIndex(args[0].getString()), args[1].getInt(), args[2].getInt()));
            } else {
                this.result.setBoolean(false);
            }
            return this.result;
        case -1700757821:
            ((SettingsUtil)args[0].getValue()).load();
            return null;
        case -1700757819:
            ((SettingsUtil)args[0].getValue()).setAttribute(args[1].getString(), args[2].getString());
            return null;
        case -1545521604:
            this.result.setString(((SettingsUtil)args[0].getValue()).getText());
            return this.result;
        case -1531722680:
            // Type code 3 is read through getString and parsed as fixed-point text; any other type
            // is read as an int and converted.
            if (args[0].getType() == 3) {
                this.result.setInt(FixedMath.parseFixed(args[0].getString()));
            } else {
                this.result.setInt(FixedMath.toFixed(args[0].getInt()));
            }
            return this.result;
        case -1493124240:
            this.result.setObject(new SettingsUtil(args[0].getString(), args[1].isTrue()));
            return this.result;
        case -1320569657:
            SystemCommands.deleteData(args[0].getString());
            return null;
        case -1315400471:
            this.result.setInt(RandomPool.resourceExists(args[0].getString()));
            return this.result;
        case -1233137423:
            // This case and the next two ignore their arguments and always return 0.
            this.result.setInt(0);
            return this.result;
        case -1233136462:
            this.result.setInt(0);
            return this.result;
        case -1233135501:
            this.result.setInt(0);
            return this.result;
        case -1223786435: {
            String value = this.lookupString(args[0].getString());
            if (value != null) {
                this.result.setString(value);
            } else {
                this.result.clear();
            }
            return this.result;
        }
        case -1220648455:
            // The same flag is applied to both key-handling classes so that they stay in step.
            ColorUtil.setKeyEnabled(args[0].isTrue());
            KeyInput.setKeyState(args[0].isTrue());
            return null;
        case -1175111130:
            this.result.setInt(FixedMath.fixedToInt(args[0].getInt()));
            return this.result;
        case -1163155950:
            // Runs prepare and flushes queued drawing before resetting; four later cases use the
            // same pair before changing engine state.
            Engine.prepare();
            RenderQueue.flushBuffers();
            this.engine.reset();
            return null;
        case -1149837685:
            // The argument is a palette index, not a colour; an index outside Config.palette
            // throws.
            RenderQueue.addFillBackground(Config.palette[args[0].getInt()]);
            return null;
        case -1144064034:
            this.result.setBoolean(frame.isActiveChain());
            return this.result;
        case -1143648826:
            RenderQueue.addFillArc(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt());
            return null;
        case -1135134037: {
            TextFormatter movie = new TextFormatter();
            movie.setText(args[0].getString(), args[1].getString(), args[2].getInt(), args[3].getInt());
            this.result.setObject(movie);
            return this.result;
        }
        case -1045834073: {
            // The named key and the key returned by getComplement for it are enabled or disabled
            // together.
            int key = ColorUtil.keyIndex(args[0].getString());
            boolean enabled = args[1].isTrue();
            ColorUtil.setKeyEnabled(key, enabled);
            ColorUtil.setKeyEnabled(ColorUtil.getComplement(key), enabled);
            return null;
        }
        case -1042738811:
            // Resets the clip to the full screen using the configured ScreenW and ScreenH.
            RenderQueue.addSetClip(0, 0, Config.getInt("ScreenW"), Config.getInt("ScreenH"));
            return null;
        case -903520643:
            ((SettingsUtil)args[0].getValue()).seek(args[1].getInt());
            return null;
        case -863633313:
            this.result.setInt(SystemCommands.saveRecord());
            return this.result;
        case -804281613:
            this.result.setInt(RandomPool.elapsedMillis());
            return this.result;
        case -764115704:
            ((Button)args[0].getValue()).setActive(args[1].isTrue());
            return null;
        case -691396262:
            this.result.setInt(FixedMath.fixedDivide(args[0].getInt(), args[1].getInt()));
            return this.result;
        case -682736691:
            this.result.setInt(FixedMath.fixedMultiply(args[0].getInt(), args[1].getInt()));
            return this.result;
        case -618663940:
            RenderQueue.addFillRect(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
            return null;
        case -522374690:
            this.result.setInt(((TextFormatter)args[0].getValue()).getTotalWidth());
            return this.result;
        case -498610017:
            if (frame.isActiveChain()) {
                this.result.setInt(KeyInput.getPenState());
            } else {
                this.result.setInt(0);
            }
            return this.result;
        case -455417496:
            this.result.setString(RandomPool.replaceAll(args[0].getString(), args[1].getString(), args[2].getString()));
            return this.result;
        case -410738487:
            RenderQueue.endBuffering();
            return null;
        case -371755117:
            RenderQueue.addSetColor(Config.palette[args[0].getInt()]);
            return null;
        case -371755115:
            RenderQueue.addSetColor(ScriptRunner.packRgb(args[0].getInt(), args[1].getInt(), args[2].getInt()));
            return null;
        case -299064051:
            RenderQueue.addDrawLine(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
            return null;
        case -237833651:
            this.result.setInt(((Button)args[0].getValue()).updateState());
            return this.result;
        case -236512321:
            this.result.setInt(((TextFormatter)args[0].getValue()).lineCount());
            return this.result;
        case -210896415:
            this.engine.exitGame();
            return null;
        case -185436285: {
            // keys stays null unless argument 1 has type 3, a single key name, or type 5, an array
            // of names. Any other type passes null to the Button.
            int[] keys = null;
            if (args[1].getType() == 3) {
                keys = new int[]{ColorUtil.keyIndex(args[1].getString())};
            }
            if (args[1].getType() == 5) {
                ObjectList names = args[1].getArray();
                keys = new int[names.size()];
                for (int i = 0; i < names.size(); i++) {
                    keys[i] = ColorUtil.keyIndex(((Value)names.get(i)).getString());
                }
            }
            this.result.setObject(new Button(args[0].isTrue(), keys, args[2].getString(), args[3].getInt()));
            return this.result;
        }
        case -175776350:
            RenderQueue.addTextEnd();
            return null;
        case -136516174:
            this.result.setObject(new Layer(args[0].getString(), args[1].isTrue()));
            return this.result;
        case -131296515:
            RenderQueue.addDrawRectOutline(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
            return null;
        case -73412599:
            RenderQueue.addTextMovie((TextFormatter)args[0].getValue(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt(),
                    args[6].getInt());
            return null;
        case -61787980: {
            SettingsUtil slot = (SettingsUtil)args[0].getValue();
            // Both of the shared static Animation lists are cleared and refilled here, so the
            // array returned is the same object that the next such call overwrites.
            IntStack intList = Animation.sharedList;
            ObjectList slotArray = Animation.resourceTable;
            intList.clear();
            slotArray.clear();
            slot.getAnimation().collectFrameItems(intList, slot.frame, slot.time);
            RandomPool.fillFromIntArray(intList, slotArray);
            this.result.setArray(slotArray);
            return this.result;
        }
        case -44017977:
            // Fall-through chain: each entry point zeroes its own argument and every later one up
            // to args[8], e.g. the first zeroes args[1] to args[8] and -44017970 zeroes only
            // args[8]. args must therefore hold at least nine values.
            args[1].setInt(0);
        case -44017976:
            args[2].setInt(0);
        case -44017975:
            args[3].setInt(0);
        case -44017974:
            args[4].setInt(0);
        case -44017973:
            args[5].setInt(0);
        case -44017972:
            args[6].setInt(0);
        case -44017971:
            args[7].setInt(0);
        case -44017970:
            args[8].setInt(0);
            break;
        // Uses all eight parameters as given, with nothing zeroed.
        case -44017969:
            break;
        case 118998693:
            RenderQueue.addDrawArc(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt());
            return null;
        case 119550670:
            VibrationCommands.setLevel(args[0].getInt());
            return null;
        case 123695623:
            RenderQueue.addSetClip(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt());
            return null;
        case 142479327:
            SystemCommands.setData(args[0].getString(), args[1]);
            return null;
        case 153060575:
            this.result.setString(SystemCommands.selectRecord(args[0].getString()));
            return this.result;
        case 208130497:
            this.result.setBoolean(VibrationCommands.isSoundOn());
            return this.result;
        case 275521197:
            KeyInput.setPen(args[0].getInt(), args[1].getInt());
            return null;
        case 275521198:
            KeyInput.setPen(args[0].getInt(), args[1].getInt(), args[2].isTrue());
            return null;
        case 350226482:
            Engine.prepare();
            RenderQueue.flushBuffers();
            this.engine.setRunning(args[0].isTrue());
            return null;
        case 357096402:
            this.result.copyFrom(SystemCommands.getData(args[0].getString()));
            return this.result;
        case 412644619:
            RenderQueue.setBufferIndex(args[0].getInt());
            return null;
        case 477813502:
            Engine.prepare();
            RenderQueue.flushBuffers();
            // Config sizes are shifted left by 10, i.e. multiplied by 1024, so 512 becomes 524288,
            // before the sprite and basic memory pools are ensured and gc is requested.
            SpriteSheet.ensureMemory(Config.getInt("ImageMemory") << 10);
            MemoryManager.ensureFree(Config.getInt("BasicMemory") << 10);
            System.gc();
            return null;
        case 484543176:
            this.result.setString(SystemCommands.loadRecord());
            return this.result;
        case 517353726:
            // deref gives the referenced variable, so getItem works on the caller's own array
            // rather than a copy held in the argument.
            MenuTable.getItem(args[0].getInt(), args[1].getInt(), args[2].deref().getArray(), args[3].isTrue());
            return null;
        case 517353727:
            MenuTable.getItem(args[0].getInt(), args[1].getInt(), args[2].deref().getArray(), args[3].deref().getArray(), args[4].isTrue());
            return null;
        case 522728746:
            // Subsequent queued drawing goes into the layer sheet's Graphics until the
            // end-buffering case runs.
            RenderQueue.beginBuffering(((Layer)args[0].getValue()).getSheet().getGraphics());
            return null;
        case 681844558:
            this.result.setBoolean(this.platformRequest(args[0].getString()));
            return this.result;
        case 704152902:
            this.result.setInt(KeyInput.getPenX());
            return this.result;
        case 704153863:
            this.result.setInt(KeyInput.getPenY());
            return this.result;
        case 727202108:
            RenderQueue.addTextLayout(args[0].getInt(), args[1].getInt(), args[2].getInt());
            return null;
        case 757325680:
            this.engine.shutdown();
            return null;
        case 856725942: {
            SettingsUtil slot = (SettingsUtil)args[0].getValue();
            IntStack events = Animation.sharedList;
            ObjectList eventTable = Animation.resourceTable;
            events.clear();
            eventTable.clear();
            // Same shared-list pattern as the frame-item case, but it collects frame events; the
            // returned array is reused by later calls.
            slot.getAnimation().collectFrameEvents(events, slot.frame, slot.time);
            RandomPool.fillFromIntArray(events, eventTable);
            this.result.setArray(eventTable);
            return this.result;
        }
        case 867433675:
            // Writes directly into the global palette, so later palette-index draws use the new
            // colour; a bad index throws.
            Config.palette[args[0].getInt()] = args[1].getInt();
            return null;
        case 896593483:
            ScriptLog.write(args[0].toString());
            return null;
        case 908576697: {
            SettingsUtil slot = (SettingsUtil)args[0].getValue();
            ObjectList animationData = Animation.resourceTable;
            animationData.clear();
            // Fills the shared resourceTable from the current frame's bounds, so later calls reuse
            // the returned array.
            RandomPool.fillFromInts(slot.getAnimation().getFrameBounds(slot.frame), animationData);
            this.result.setArray(animationData);
            return this.result;
        }
        case 968341738:
            RenderQueue.addTextString(args[0].getString(), args[1].getInt(), args[2].getInt(), args[3].getInt());
            return null;
        case 1052606395: {
            SettingsUtil slot = (SettingsUtil)args[0].getValue();
            // Frame, time and overrides come from the slot object, while the remaining draw
            // parameters come from the script arguments.
            RenderQueue.addAnimationFrame(slot.getAnimation(), slot.frame, args[1].getInt(), slot.time, args[2].getInt(),
                    args[3].getInt(), args[4].getInt(), slot.overrides);
            return null;
        }
        case 1053982829:
            // Loads the sheet by the layer's sheetKey each time it is queued, instead of using
            // getSheet.
            RenderQueue.addSpriteDraw(SpriteSheet.load(((Layer)args[0].getValue()).sheetKey), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt());
            return null;
        case 1100481719:
            RenderQueue.addDrawRegion(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), Config.palette[args[4].getInt()], args[5].getInt());
            return null;
        case 1213498880:
            ((TextFormatter)args[0].getValue()).setText(args[1].getString(), args[2].getString(), args[3].getInt(), args[4].getInt());
            return null;
        case 1218276406:
            this.result.setInt(((Layer)args[0].getValue()).getSheet().getFrameHeight(args[1].getInt()));
            return this.result;
        case 1218290821:
            this.result.setInt(((Layer)args[0].getValue()).getSheet().getFrameWidth(args[1].getInt()));
            return this.result;
        case 1343431209:
            this.result.setBoolean(((TextFormatter)args[0].getValue()).hasMovie());
            return this.result;
        case 1388460607: {
            // Read-modify-write on a variable passed by reference: the bit is changed on the
            // dereferenced Value, so the caller's variable holds the result.
            int bits = args[0].deref().getInt();
            args[0].deref().setInt(ScriptRunner.setBit(bits, args[1].getInt(), args[2].isTrue()));
            return null;
        }
        case 1433735847:
            this.result.setString(StringTable.stringWidth(args[0].getString()));
            return this.result;
        case 1442756237:
            SystemCommands.quit();
            return null;
        case 1562633074:
            VibrationCommands.setMusicVolume(args[0].getInt());
            return null;
        case 1581741119: {
            // start the named script with the arguments of the running one
            int[] startArgs = this.frame.getFrameCounts();
            Engine.prepare();
            RenderQueue.flushBuffers();
            // Starts the script through the engine's runner rather than through this object
            // directly.
            this.engine.getRunner().startScript(args[0].getString(), startArgs[0], startArgs[1], startArgs[2]);
            return null;
        }
        case 1581860387:
            RenderQueue.addNumberDraw(args[0].getInt(), args[1].isTrue(), args[2].getInt(), args[3].getInt(), args[4].getInt());
            return null;
        case 1581860389:
            // Type 1 (a boolean) selects the signed form; any other type is the padded form's
            // cell count.
            if (args[2].getType() == 1) {
                RenderQueue.addSignedNumber(((Layer)args[0].getValue()).getSheet(), args[1].getInt(), args[2].isTrue(), args[3].getInt(), args[4].getInt(),
                        args[5].getInt(), args[6].getInt());
            } else {
                RenderQueue.addPaddedNumber(((Layer)args[0].getValue()).getSheet(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(),
                        args[5].getInt(), args[6].getInt());
            }
            return null;
        case 1601973143:
            VibrationCommands.stopMusic();
            return null;
        case 1647745739:
            this.engine.processEvents();
            return null;
        case 1681701536:
            VibrationCommands.setEffectVolume(args[0].getInt());
            return null;
        case 1714749573:
            VibrationCommands.stopEffect();
            return null;
        case 1745270073:
            Engine.prepare();
            RenderQueue.flushBuffers();
            // Flushes queued drawing before the named engine flag changes, as in the reset case.
            this.engine.setFlag(args[0].getString(), args[1].isTrue());
            return null;
        case 1757908724:
            RenderQueue.addTextRun(args[0].getInt(), args[1].getInt(), args[2].getInt());
            return null;
        case 1878694584:
            VibrationCommands.playEffect(args[0].getString(), 1);
            return null;
        case 1878694585:
            VibrationCommands.playEffect(args[0].getString(), args[1].getInt());
            return null;
        case 1931033070:
            // Clears key state in both input classes together, matching the enable case above.
            ColorUtil.resetKeys();
            KeyInput.clearKeys();
            return null;
        case 1949573066:
            this.result.setBoolean(ScriptRunner.isBitSet(args[0].getInt(), args[1].getInt()));
            return this.result;
        case 2017901986:
            RenderQueue.addFillTriangle(args[0].getInt(), args[1].getInt(), args[2].getInt(), args[3].getInt(), args[4].getInt(), args[5].getInt());
            return null;
        case 2058609991: {
            ObjectList arraySlot = Animation.resourceTable;
            arraySlot.clear();
            // Exposes the button's bounds through the shared resourceTable, so later calls
            // overwrite the returned array.
            RandomPool.fillFromInts(((Button)args[0].getValue()).getBounds(), arraySlot);
            this.result.setArray(arraySlot);
            return this.result;
        }
        case 2101559456:
            ((SettingsUtil)args[0].getValue()).play();
            return null;
        case 2101559457:
            ((SettingsUtil)args[0].getValue()).setFrame(args[1].getInt());
            return null;
        case 2108175911:
            ((Button)args[0].getValue()).setPosition(args[1].getInt(), args[2].getInt());
            return null;
        default:
            // Any name without a case ends the call with a ScriptException that includes the name.
            throw new ScriptException("Invalid function :" + funcName);
        }

        // Reached only through the fall-through cases. args[0] names the layer, and each of
        // args[1] to args[8] is passed through RandomPool.pushValue before being queued with this
        // runner, whose customDraw handles the entry.
        RenderQueue.addCustomLayer(this, args[0].getString(), RandomPool.pushValue(args[1]), RandomPool.pushValue(args[2]), RandomPool.pushValue(args[3]),
                RandomPool.pushValue(args[4]), RandomPool.pushValue(args[5]), RandomPool.pushValue(args[6]), RandomPool.pushValue(args[7]),
                RandomPool.pushValue(args[8]));
        return null;
    }
}
