/*
 * Shows a user facet value in the search facet tree: the constructor reads the value as a numeric
 * user ID, looks that user up in the admin service's user storage, and keeps the login name as
 * fixed display text, with no icon.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.Icon;

public class UserFacetValueTreeNode extends FacetValueTreeNode {
  private final String _displayText;

  public UserFacetValueTreeNode(SpecialistsBroker broker, String facetName, FacetValue facetValue) {
    super(broker, facetName, facetValue);

    final AdminService adminService = broker.requireSpecialist(ServicesBroker.TYPE).getService(AdminService.class);
    final UserStorage userStorage = adminService.getUserStorage();
    // A facet value that is not a number makes parseLong throw, so construction fails.
    final long userId = Long.parseLong(facetValue.getValue());

    final User user = userStorage.getUserByID(userId);
    if(user != null) {
      _displayText = user.getLoginName();
    } else {
      // A missing user gives fixed placeholder text rather than null.
      _displayText = "unknown user";
    }
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public String getText() {
    return _displayText;
  }
}
