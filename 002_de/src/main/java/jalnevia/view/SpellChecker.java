/*
 * Spell-checks client text asynchronously and draws wavy underlines under misspelled words.
 * Highlighter.checkSpelling splits a client's text into words, wraps each in a PENDING SpellInfo
 * and passes it to the abstract checkSpelling. A later setError or setCorrections on a pending
 * info queues it in the shared UpdateTask. The daemon thread started by the constructor drains
 * that queue and, under the highlighter's update lock, creates positions and adds error
 * highlights. Edits that touch a word mark its info CHANGED, and the next validate removes it.
 */
package jalnevia.view;

import jalnevia.Log;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.LinkedList;
import java.util.Queue;

import org.w3c.dom.Node;

public abstract class SpellChecker
{
    /**
     * Each checker has one queue, and all highlighters returned by attach feed it.
     */
    final UpdateTask m_updates = new UpdateTask();
    
    /**
     * One word of a client's text plus its check status. m_status uses CREATED..CHANGED, which are
     * separate from the client's SPELL_* codes.
     */
    public static class SpellInfo extends Highlight
    {
        static final int CREATED = 0;
        static final int PENDING = 1;
        static final int OK = 2;
        static final int ERROR = 3;
        static final int CHANGED = 4;
        
        int m_off;
        /**
         * Stored as a short, so the cast in initialize wraps lengths above 32767.
         */
        short m_length;
        private short m_status;
        /**
         * Holds the client's array as it was at creation; isDeleted compares it by identity to
         * detect that the client's text was replaced.
         */
        char[] m_text;
        String[] m_corrections;
        protected SpellCheckClient m_client = null;
        
        public SpellInfo()
        {
            super(null, null);
            m_length = 0;
            m_off = 0;
            m_status = 0;
        }

        public final void setStatus(int status)
        {
            m_status = (short) status;
        }

        public final int getStatus()
        {
            return m_status;
        }

        public SpellInfo(SpellCheckClient c, int off, int len)
        {
            this();
            initialize(c, off, len);
        }

        public boolean isPending()
        {
            // Both CREATED and PENDING count as pending.
            return getStatus() <= PENDING;
        }

        public boolean isError()
        {
            return getStatus() == ERROR;
        }

        @Override
        public void invalidate(Node n, int off, int len)
        {
            // Touching edges count as overlap: with m_off 10 and m_length 4, an edit at off 14
            // with len 0, or at off 8 with len 2, marks the info CHANGED.
            if (n == getNode() && (off + len >= m_off)
                    && (off <= m_off + m_length))
            {
                setStatus(CHANGED);
                super.invalidate(n, off, len);
            }
        }

        public void setError()
        {
            // Only a pending info accepts a result; a result arriving after OK, ERROR or CHANGED
            // is logged and ignored.
            if (m_status > PENDING)
            {
                Log.error("SpellInfo: unrequestet change");
                return;
            }
            int s = getStatus();
            setStatus(ERROR);
            // Only a PENDING-to-ERROR change queues the info for display; a CREATED info becomes
            // ERROR without being queued, and setOK never queues.
            if (s == PENDING)
            {
                Highlighter highlighter = getHighlighter();
                if (highlighter != null)
                {
                    highlighter.update(this);
                }
            }
        }

        public void setOK()
        {
            if (m_status > PENDING)
            {
                Log.error("SpellInfo: unrequestet change");
                return;
            }
            setStatus(OK);
        }

        public void setCorrections(String[] corrections)
        {
            m_corrections = corrections;
            // If the status is not ERROR, it is set to error; when the info is already OK or
            // CHANGED, setError logs and the status stays.
            if (m_status != ERROR)
            {
                setError();
            }
        }

        public String[] getCorrections()
        {
            return m_corrections;
        }

        /**
         * A CHANGED info is dropped by Highlighter.validate.
         */
        public boolean checkRemove()
        {
            return (m_status == CHANGED);
        }

        void initialize(SpellCheckClient c, int off, int len)
        {
            m_client = c;
            m_off = off;
            m_length = (short) len;
            // Clearing the positions lets initializeHighlight build them again for a reinitialized
            // instance.
            m_end = null;
            m_start = null;
            m_corrections = null;
            m_status = CREATED;
            m_text= c.getText();
        }

        void initializeHighlight()
        {
            // Runs on the update thread. It skips infos whose client text was replaced or deleted,
            // and infos that already have positions, so a repeated response adds no second
            // highlight.
            if (isDeleted())
            {
                return;
            }

            if (m_start != null || m_end != null)
            {
                return;
            }

            Highlighter h = getHighlighter();
            if (h == null)
            {
                return;
            }

            m_start = new Position(m_client.getNode(), m_off);
            m_end = new Position(m_client.getNode(), m_off + m_length);
            // Positions are made for every queued info, but only an ERROR info flags its client
            // and joins the highlighter.
            if (m_status == ERROR)
            {
                m_client.setSpellStatus(SpellCheckClient.SPELL_ERROR);
                h.addHighlight(this);
            }
        }

        public final ViewKit getViewKit()
        {
            if (m_client == null)
            {
                return null;
            }
            return m_client.getViewKit();
        }

        public final Highlighter getHighlighter()
        {
            ViewKit vk = getViewKit();
            if (vk == null)
            {
                return null;
            }
            return vk.getSpellHighlighter();
        }

        public boolean isDeleted()
        {
            // the client's text was replaced or the client was removed
            return (m_client.getText() != m_text) || (m_client.getSpellStatus() == SpellCheckClient.SPELL_DELETED);
        }

        public String getText()
        {
            return new String(m_text, m_off, m_length);
        }

        @Override
        public Highlight merge(Highlight h)
        {
            // When the other info's client text is gone, this one survives unless it has CHANGED,
            // in which case neither does; otherwise the argument replaces this one.
            SpellInfo si = (SpellInfo) h;
            if (si.isDeleted())
            {
                if (m_status != CHANGED)
                {
                    return this;
                } else
                {
                    return null;
                }
            }
            return si;
        }

        @Override
        public void paint(LayeredPainter p, View v, Shape a)
        {
            return;
        }

        @Override
        public void doPaintInline(LayeredPainter p, Line l, Rectangle r,
                Position sp, Position ep)
        {
            // The wavy line sits 2 pixels below the baseline, r.y plus the line's ascent.
            if (m_status != ERROR) return;
            l.getStyle().drawSerpentine(p.m_g, r.x, r.y + l.m_ascent + 2,
                    r.width);
        }

        @Override
        protected void alignPositions(ViewKit vk)
        {
            return;
        }

        public Node getNode()
        {
            return m_client.getNode();
        }

        public int getStartOffset()
        {
            return m_off;
        }

        public int getEndOffset()
        {
            return m_off + m_length;
        }

        public int getLength()
        {
            return m_length;
        }

        @Override
        public String toString()
        {
            return "SpellInfo: " + getText() + "(" + m_off + "," + m_length + ")";
        }

    }
    
    public class Highlighter extends jalnevia.view.Highlighter
    {
        public SpellChecker getSpellChecker()
        {return SpellChecker.this;}
        public SpellInfo getSpellInfo(SpellCheckClient sc, Position pos)
        {
            // With a client given, lookup happens only when that client is flagged SPELL_ERROR; a
            // null client skips the test.
            if (sc != null) if (sc.getSpellStatus() != SpellCheckClient.SPELL_ERROR)  return null;
            return (SpellInfo) getHighlight(pos);
        }

        @Override
        public void invalidate(int i, Node n, int offset, int len)
        {
            checkLocked();
            super.invalidate(i, n, offset, len);
        }

        @Override
        public void validate(ViewKit vk)
        {
            if (isValid())
            {
                return;
            }
            int i = numHighlights();
            // Walks backwards so that removeHighlight(i) does not shift indices still to be
            // visited.
            while (--i >= 0)
            {
                SpellInfo se = (SpellInfo) getHighlight(i);
                if (se == null) continue;
                if (se.checkRemove())
                {
                    removeHighlight(i);
                }
            }
            super.validate(vk);
        }

        public void update(SpellInfo si)
        {
            SpellChecker.this.m_updates.addResponse(si);
        }
        
        public void checkSpelling(SpellCheckClient client)
        {
            // Skips clients whose status has the SPELL_DELETED bit set.
            if ((client.getSpellStatus() & SpellCheckClient.SPELL_DELETED) != 0) return;
            char[] text=client.getText();
            int i=0;
            int start;
            
            // split the text into runs of letters and digits, each checked as one word
            while(i<text.length)
            {
                // Skip non-word characters, then take a run of letters and digits; "it's ok2"
                // gives "it" (0,2), "s" (3,1) and "ok2" (5,3).
                for(; i<text.length && !Character.isLetterOrDigit(text[i]); i++);
                start=i;
                for(; i<text.length && Character.isLetterOrDigit(text[i]); i++);
                if(start!=i)
                {   
                    SpellInfo si = SpellChecker.this.newSpellInfo(client, start, i-start);
                    // Set straight to PENDING so that a later setError or setCorrections queues
                    // it.
                    si.m_status= SpellInfo.PENDING;
                    SpellChecker.this.checkSpelling(si);
                }
            }            
        }

    }

    static class UpdateTask implements Runnable
    {

        /**
         * A raw LinkedList guarded by its own monitor; poll and addResponse touch it only while
         * holding that lock.
         */
        final Queue m_responseQueue = new LinkedList();

        public UpdateTask()
        {
        }

        private SpellInfo poll()
        {
            SpellInfo info;
            {
                synchronized (m_responseQueue)
                {
                    info = (SpellInfo) m_responseQueue.poll();
                }
            }
            return info;
        }

        public void update()
        {
            SpellInfo se = poll();
            while (se != null)
            {
                // With no highlighter, the info is dropped and update returns, leaving the rest of
                // the queue for the next wake-up.
                Highlighter h = se.getHighlighter();
                if (h == null)
                {
                    return;
                }
                h.lockUpdate();
                // Consecutive infos of one highlighter share a single lock and unlock; an info of
                // another highlighter ends the batch, and the outer loop starts a new one for it.
                for (; se != null && se.getHighlighter() == h; se = poll())
                {
                    se.initializeHighlight();
                }
                h.unlockUpdate();
            }
        }

        public void run()
        {
            try
            {
                while (true)
                {
                    synchronized (m_responseQueue)
                    {
                        // Waits only while the queue is empty and calls update outside the lock,
                        // so addResponse is never blocked during highlighting.
                        while ((m_responseQueue.size() == 0))
                        {
                            m_responseQueue.wait();
                        }

                    }
                    update();
                }

            } catch (InterruptedException e)
            {
                Log.info("SpellChecker updates interrupted");
                return;
            }
        }

        public void addResponse(SpellInfo i)
        {
            synchronized (m_responseQueue)
            {
                m_responseQueue.add(i);
                m_responseQueue.notifyAll();
            }
        }
    }

    public SpellChecker()
    {
        // Each checker starts one daemon thread, which does not keep the process alive.
        Thread t = new Thread(m_updates, "Spell Checker Updates");
        t.setDaemon(true);
        t.start();
    }

    public Highlighter attach(ViewKit vk)
    {
        // Each call makes a new highlighter for the view kit; all of them report to this checker's
        // queue.
        Highlighter sh = new Highlighter();
        sh.attach(vk);
        return sh;
    }

    public void detach(ViewKit vk, Highlighter sh)
    {
        if (sh != null)
        {
            sh.detach(vk);
        }
    }

    /**
     * Subclasses can override this to supply their own SpellInfo type for each word.
     */
    public SpellInfo newSpellInfo(SpellCheckClient c, int off, int len)
    {
        return new SpellInfo(c, off, len);
    }

    /**
     * Receives each word as a PENDING SpellInfo; only a reported error (setError or
     * setCorrections) queues it for display.
     */
    public abstract void checkSpelling(SpellInfo si);
   
}
