/*
 * Keeps the divider location in one field, which starts at -1 until setDividerLocation is called;
 * no range check is applied.
 */
package de.galbevo.firstspirit.agency;

public class TasksViewSettingsAgentImpl implements TasksViewSettingsAgent {

    private int _location = -1;

    @Override
    public int getDividerLocation() {
        return _location;
    }

    @Override
    public void setDividerLocation(final int location) {
        _location = location;
    }

}
