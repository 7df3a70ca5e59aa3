/*
 * Runs the game as a MIDlet whose work happens on its own thread. Lifecycle callbacks and input
 * are packed into long events in an eight-slot queue. The run loop drains that queue under
 * GameUtil.lock, then computes game time with suspended periods excluded, drives key repeat,
 * updates the stage, repaints, and steps a list of pending entities. The constructor must publish
 * this instance to GameUtil first. launch then builds cacheRoot, the screen and the stage before
 * it starts the thread, because run reads all of them at once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Bejeweled
extends MIDlet
implements Runnable {

    public boolean startFlag;
    /**
     * Base timestamp for game time, which is the current millisecond count minus this value. It is
     * held as a truncated int, but the subtractions still give correct elapsed times because the
     * wraparound cancels out.
     */
    public int     clock;
    public boolean newRedraw;
    public boolean soundWasPaused;
    public String  url;
    public volatile boolean destroyed;
    public boolean pipeLock;
    public boolean pausing;
    public boolean firstRun;
    public boolean initResume;
    public boolean resuming;
    public Thread  gameThread;
    public volatile boolean paused;
    public boolean openUrl;
    /**
     * Each entry holds the event type in the high 32 bits and the key code or payload in the low
     * 32 bits. Only the first eventCount entries are valid.
     */
    public long[]  eventPipe;
    public int     eventCount;
    public int     lastEvent;
    /**
     * Set to -1 while running. Otherwise it holds the wall-clock value at which the app was
     * suspended.
     */
    public int     pauseTime;

    public Bejeweled()
    {
        // Game time starts at zero here. The int cast is harmless because only differences from
        // this value are used.
        clock       = (int)System.currentTimeMillis();
        pauseTime   = -1;
        eventPipe   = new long[8];
        pipeLock    = false;
        openUrl     = false;
        url         = "";
        newRedraw   = false;
        startFlag   = false;
        lastEvent   = -1;
        firstRun    = true;
        // Published before launch runs, so static helpers such as Util.readProperty can reach the
        // MIDlet through GameUtil.
        GameUtil.game     = this;
        GameUtil.gameInstance = this;
    }
    
    /**
     * Returns 0 when the MoreGames_Impl property is absent, "NULL", unrecognised, or "wap" with no
     * usable URI. It returns 1 for "static", or for "wapstatic" with no usable URI. It returns 2
     * for "wap" or "wapstatic" with a usable MoreGames_WAP_URI. For example, "WapStatic" with URI
     * "NULL" is lowercased and gives 1. readProperty turns a missing property into "NULL", which
     * is why that string is tested alongside null.
     */
    public final int moreGamesMode()
    {
        String moreGames = GameUtil.toJavaString(Util.readProperty( MiscUtil.fromString( "MoreGames_Impl" ) ));
        if(moreGames != null && !moreGames.equals("NULL"))
        {
            String lowerVer = moreGames.toLowerCase();
            if (lowerVer.equals("static") || lowerVer.equals("wap") || lowerVer.equals("wapstatic"))
            {
                if (lowerVer.equals("static"))
                    return 1;

                String uri = GameUtil.toJavaString(Util.readProperty( MiscUtil.fromString( "MoreGames_WAP_URI" ) ));
                if (lowerVer.equals("wap"))
                {
                    if (uri == null || uri.trim().equals("") || uri.equals("NULL"))
                        return 0;
                }
                else
                    if (lowerVer.equals("wapstatic") && (uri == null || uri.trim().equals("") || uri.equals("NULL")))
                        return 1;

                return 2;
            }
        }
        return 0;
    }
    
    //
    // Called by application manager on application startup.
    //
    public final void startApp()
    {
        //
        // Count the suspended time to prevent time-warp.
        //
        if(pauseTime != -1) {
            // Shifts the base forward by the suspended span so game time does not jump. For
            // example, paused at 1000 and resumed at 4000 moves clock forward by 3000.
            clock += (int)System.currentTimeMillis() - pauseTime;
            pauseTime = -1;
        }
        launch();
    }

    //
    // Start the game thread on the first launch, otherwise queue a resume.
    //
    public final void launch()
    {
        // The first launch creates cacheRoot with slot 0 holding this MIDlet, slot 1 the stage and
        // slot 4 the pending-entity Vector. The 240x320 screen is set up before the stage so that
        // setSize can read its dimensions. The thread starts last so run sees everything ready.
        if(gameThread == null && firstRun) {
            gameThread = new    Thread(this);
            GameUtil.cacheRoot       = new    Entity(0x36);
            GameUtil.cacheRoot.slots[0]  = this;
            Util.setupScreen(MiscUtil.makeTriple(240, 320, 24));
            GameUtil.stage     = new    Entity(0x21);
            GameUtil.cacheRoot.slots[1] = GameUtil.stage;
            GameUtil.cacheRoot.slots[4] = new Vector();
            GameUtil.stage.slots[4] = GameUtil.stage.slots[6] = GameUtil.stage;
            GameUtil.stage.setSize((short)GameUtil.currentScreen.getDimensions()[0], (short)GameUtil.currentScreen.getDimensions()[1]);
            gameThread.start();
        } else if(pausing || paused) {
            // A later launch while pausing or paused queues resume event 4. The key code is -1
            // because resume carries no payload.
            enqueue(-1, 4);
        }
    }

    public final void pauseApp()
    {
        int clockTime   = (int)System.currentTimeMillis();
        
        //
        // Calculate the suspended time to not warp the timer on resume.
        //
        if(pauseTime == -1) {
            // Only the first pause is recorded, so repeated pauseApp calls keep the earliest
            // suspension time.
            pauseTime   = clockTime;
        }
            
        // Before run clears firstRun, the canvas is not yet shown and nothing is queued.
        if(paused || firstRun || destroyed)
            return;

        initResume = true;
        // Queues pause event 2. enqueue mutes sound and empties the queue before adding it.
        enqueue(-1, 2);
    }

    //
    // Called by the application manager on shutdown.
    //
    public final void destroyApp(boolean unconditional)
    {
        // destroyed also stops the run loop at its next check.
        if(destroyed)
            return;

        destroyed   = true;
        // The stage is closed only if it still has type 0x21, which launch gave it.
        if(GameUtil.stage.typeId == 0x21)
            GameUtil.stage.close();
    }
    
    public final void quit()
    {
        destroyed = true;
        if(GameUtil.stage.typeId == 0x21)
            GameUtil.stage.close();

        // Shuts down sound and collects garbage before the optional platformRequest, so the URL is
        // opened with resources already released. Failures of the request are ignored and
        // notifyDestroyed still runs.
        GameUtil.getSoundState().shutdown();
        System.gc();

        if (openUrl)
            try {
                this.platformRequest(url);
            } catch (Exception exception) {}

        notifyDestroyed();
    }

    //
    // Main loop and dispatcher.
    //
    public void run()
    {
        // The canvas is created on the game thread. firstRun is cleared only after it is
        // displayed, so pauseApp starts queuing pause events only from that point.
        GameUtil.canvas = new GameCanvas();
        GameUtil.frameReady = true;

        //  Attach game canvas to the current midp device display.
        Display.getDisplay( this ).setCurrent( GameUtil.canvas );
        firstRun = false;

        while (!destroyed)
        {
            try {
                Thread.sleep(10);
            } catch (Exception exception) {}

            //
            // Drain the queued events.
            //
            synchronized (GameUtil.lock)
            {
                int type = 0;
                long event;
                do {
                    // Draining stops when the queue is empty or pipeLock is set. pipeLock is reset
                    // to false after every drain pass.
                    if(eventCount <= 0 || pipeLock)
                        break;

                    synchronized(eventPipe)
                    {
                        event = eventPipe[0];
                        type = (int)(event >> 32);
                        if(eventCount > 1)
                        {
                            // Removes the head entry by shifting all later slots down one place.
                            // The last slot keeps a stale copy that lies beyond eventCount.
                            for(int i = 0; i < 7; i++)
                                eventPipe[i] = eventPipe[i + 1];

                        }
                        eventCount--;
                    }
                    switch(type)
                    {
                    //
                    // Process key events.
                    //
                    case 1:
                        int action = GameUtil.canvas.keyToAction((int)(event & 0xffffffffL));
                        GameUtil.stage.handleKey(action, true);
                        break;

                    case 0:
                        action = GameUtil.canvas.keyToAction((int)(event & 0xffffffffL));
                        // A release is passed on only when its action differs from the code held
                        // in stage.counters[1].
                        if(GameUtil.stage.counters[1] != action)
                            GameUtil.stage.handleKey(action, false);
                        break;

                    //
                    // Suspend the game loop.
                    //
                    case 2:
                        pausing = false;
                        paused  = true;
                        Entity stage = (Entity)GameUtil.cacheRoot.slots[1];
                        // The stage is suspended only when flags[1] is zero, which avoids
                        // suspending it twice.
                        if(stage.flags[1] == 0)
                        {
                            stage.invalidate();
                            stage.suspend(true);
                        }
                        // Makes enqueue swallow the first key press after the pause, unless the
                        // event before it was a release.
                        initResume = true;
                        break;

                    //
                    // Resume the game loop.
                    //
                    case 4:
                        resuming = false;
                        if(paused)
                        {
                            stage = (Entity)GameUtil.cacheRoot.slots[1];
                            stage.invalidate();
                            // Mirrors the pause case: the stage is resumed only if it is still
                            // marked suspended. Sound is restored to the state captured when the
                            // pause was queued.
                            if(stage.flags[1] != 0)
                            {
                                stage.invalidate();
                                stage.suspend(false);
                            }
                            GameUtil.getSoundState().setPaused(soundWasPaused);
                            try
                            {
                                Thread.sleep(1L);
                            }
                            catch(InterruptedException interruptedexception) { }
                            paused = false;
                            newRedraw = true;
                        }
                        break;
                        
                    //
                    // Resize the current screen; the payload packs width and height.
                    //
                    case 8:
                        // The payload holds width in the high 16 bits and height in the low 16
                        // bits, each sign-extended through a short cast. For example, 0x00F00140
                        // gives width 240 and height 320. The colour depth is kept from the
                        // current screen.
                        int width    = (int)(event & 0xffffffffL);
                        int height   = (short)(width & 0xffff);
                        width  = (short)(width >>> 16);
                        stage = MiscUtil.getStage();
                        if(stage != null)
                        {
                            stage.invalidate();
                            int size[]  = MiscUtil.makeTriple(width, height, GameUtil.currentScreen.getDimensions()[2]);
                            Util.setupScreen(size);
                            stage.setSize((short)width, (short)height);
                            GameUtil.canvas.layer = GameUtil.currentScreen;
                        }
                        break;
                    }
                } while(true);

                pipeLock = false;
            }

            //
            // Restart once the canvas is shown.
            //
            if(startFlag && GameUtil.canvas.isShown())
            {
                startFlag = false;
                // A queued restart runs only once the canvas is visible again.
                startApp();
            }

            //
            // Skip the update while suspended.
            //
            if(paused)
                continue;

            //
            // Update each entity in the game loop.
            //
            synchronized(GameUtil.lock)
            {
                GameCanvas canvas = GameUtil.canvas;

                int time = 0;
                // While pauseTime is set, game time is frozen at the moment of suspension.
                if(pauseTime == -1)
                    time = (int)System.currentTimeMillis() - clock;
                else
                    time = pauseTime - clock;

                Entity stage = MiscUtil.getStage();
                int delta  = time - canvas.lastFrameTime;
                int status = stage.counters[1];
                int timer  = stage.counters[0];
                
                //
                // While a code is held in counters[1], fire event -119 each time
                // the accumulated delay passes 150 ms.
                //
                if(status != 0)
                {
                    // Integer.MAX_VALUE marks a freshly held code. Resetting to -350 means the
                    // first repeat fires after more than 500 ms and later repeats every time more
                    // than 150 ms accumulates.
                    if(timer == Integer.MAX_VALUE)
                        timer = -350;
                    else
                    {
                        timer += delta;
                        if(timer > 150)
                        {
                            ((Entity)stage.slots[4]).dispatch((Entity)stage.slots[4], -119, stage.mapKey(status));
                            timer = 0;
                        }
                    }
                }
                stage.counters[0] = timer;
                ((Entity)stage.slots[6]).update(time, delta);
                canvas.lastFrameTime = time;
                GameUtil.frameReady = true;
            }

            if(destroyed)
                return;

            //
            // Repaint while the current screen's counters[2] is positive.
            //
            if(GameUtil.frameReady && GameUtil.currentScreen.counters[2] > 0)
            {
                GameUtil.canvas.repaint();
                try
                {
                    GameUtil.canvas.serviceRepaints();
                }
                catch(Exception exception1) { }
            }

            synchronized(GameUtil.lock)
            {
                Vector v = (Vector)GameUtil.cacheRoot.slots[4];
                // Pending entities are stepped in queue order. The head is removed only once
                // isDone reports true, so every later entry waits behind an unfinished head.
                while (!v.isEmpty()) {
                    Entity entity = (Entity)v.elementAt(0);
                    entity.update();
                    if(!entity.isDone())
                        break;

                    v.removeElement(entity);
                }

            }
        }
    }

    //
    // Queues an event for the main loop.
    //
    public final void enqueue(int keyCode, int ev)
    {
        // While pausing or paused, only resume events get through. While a resume is pending,
        // every event is dropped until the loop processes it.
        if((!pausing && !paused) || ev == 4)
        {
            if(resuming) return;
            switch(ev)
            {
            case 0: // Key released
            case 1: // Key pressed
                if(initResume)
                {
                    initResume = false;
                    // The swallowed press is still recorded as lastEvent.
                    if(ev == 1 && lastEvent != 0)
                    {
                        lastEvent = ev;
                        return;
                    }
                }
                break;

            case 2: // Pause
                pausing  = true;
                // The sound state is captured before muting so that the resume case can restore
                // it. Emptying the queue makes the pause event the first entry.
                soundWasPaused = GameUtil.getSoundState().isPaused();
                GameUtil.getSoundState().setPaused(true);
                MiscUtil.getSecondaryCache();
                synchronized(eventPipe)
                {
                    eventCount = 0;
                }
                break;

            case 4: // Resume
                GameUtil.getSoundState().setPaused(false);
                resuming = true;
                break;
            }
            int copy = 1;
            synchronized(eventPipe)
            {
                // Per-type limits keep room for lifecycle events. Releases are accepted only while
                // fewer than 5 entries are queued, presses and other types while fewer than 6, and
                // pause or resume while fewer than 8.
                switch(ev) {
                case 0:
                    if(eventCount >= 5) copy = 0;
                    break;

                case 2:
                case 4:
                    if(eventCount >= 8) copy = 0;
                    break;

                default:
                    if(eventCount >= 6) copy = 0;
                    break;
                }
            
                //
                // Enqueue the event unless the queue is full for its type.
                //
                if(copy != 0)
                {
                    lastEvent = ev;
                    // Type in the high dword, payload in the low dword.
                    eventPipe[eventCount++] = keyCode & 0xffffffffL | (long)ev << 32;
                }
            }
        }
    }
}
