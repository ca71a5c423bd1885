package de.galbevo.firstspirit.access.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * Ticketprincipal class to be used as a principal for subject.<br>
 * <br>
 * The ticketprincipal receives a ticket-id and adds it as first property to the subject.<br>
 * <br>
 * {@link de.galbevo.firstspirit.server.ticket.TicketManager} just searches for this class in {@link javax.security.auth.Subject#getPrincipals() subject principals} and
 * gets the ticket string from it.
 */
public class FSTicketPrincipal implements Comparable<Principal>, Principal, Serializable {
  private static final long serialVersionUID = -6900605205223029155L;

  private final String _ticket;

  /**
   * Two FSTicketPrincipals are equal if their tickets are equal.<br>
   * Since only one ticket is allowed inside a subject,
   * it doesn't matter where this one is.<br>
   * However, both principals must not reference the same ticket object,
   * it's sufficient of they have to enjoy the same ticket-string.
   *
   * @param ticket the ticket-id in fsbas fashion e.g. <code>FSTicket[1]</code>
   */
  public FSTicketPrincipal(final String ticket) {
    // Rejecting null here lets hashCode, equals and getName use _ticket without further checks.
    if (ticket == null) {
      throw new NullPointerException();
    }
    _ticket = ticket;
  }

  /**
   * Returns the ticket-id in fsbas fashion cf. <code>FSTicket[1]</code>.
   *
   * @return the ticket id.
   */
  public String getTicket() {
    return _ticket;
  }

  public String getName() {
    // Wraps the ticket: "1" becomes "FSTicket[1]". compareTo compares these wrapped names, not the
    // raw tickets.
    return "FSTicket[" + _ticket + ']';
  }

  public int compareTo(final Principal o) {
    return getName().compareTo(o.getName());
  }

  @Override
  public int hashCode() {
    // Derived from the ticket string only, which keeps it consistent with equals.
    return 0xa4560bb ^ _ticket.hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    // An exact class match is required, so a subclass instance is never equal to a base instance.
    return o == this || o != null && o.getClass() == getClass() && ((FSTicketPrincipal) o)._ticket.equals(_ticket);
  }

}
