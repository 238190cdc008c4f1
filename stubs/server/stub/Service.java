/*
 * Stand-in game server (not a rebuild of the game's): one group of message handlers.
 */
package stub;

import java.io.EOFException;

interface Service {
    /** Answers message id when it is one of this group's; false otherwise. */
    boolean handle(Session session, int id, Wire.In in) throws EOFException;
}
