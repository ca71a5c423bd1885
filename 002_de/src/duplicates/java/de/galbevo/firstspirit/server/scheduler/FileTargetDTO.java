/*
 * Deploy target for file output that adds one flag, true by default, for whether a date is
 * appended to the directory name; clone returns the superclass copy narrowed to this type.
 */
package de.galbevo.firstspirit.server.scheduler;

public class FileTargetDTO extends DeployTargetDTO {

    private static final long serialVersionUID = 0;
    private static boolean SERIALIZE_SUPER_CLASS = true;

    // append date to directory name
    private boolean _appendDateToDirectoryName = true;


    public boolean getAppendDateToDirectoryName() {
        return _appendDateToDirectoryName;
    }
    public void setAppendDateToDirectoryName(boolean value) {
        _appendDateToDirectoryName = value;
    }


    @Override
    public FileTargetDTO clone() {
        return (FileTargetDTO) super.clone();
    }
}
