package de.galbevo.firstspirit.manager;

import de.galbevo.common.crypto.Base64;
import de.galbevo.common.util.NullSafe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties defining a server build.
 */
public class BuildInfo implements Serializable, Comparable<BuildInfo> {
  /**
   * The serialized byte format writes this value negated as its first int, and fromByteArray
   * rejects any version above it. Raise it only together with a new read branch.
   */
  static final long serialVersionUID = 2L;

  // the two fields define this product's primary version number
  private final int _major;
  private final int _minor;

  // the branch is a string-postfix, like "BETA"
  private final String _branch;

  // the build number
  private final int _build;

  // the release number; derived from the build number unless given explicitly
  private final int _release;

  // a build state is an identifier such as "INRE", "BETA", "REL" or "RGRS"
  private final State _state;

  // the url to build related information
  private final String _url;

  // the mode defines the release mode of this version.
  private final Mode _mode;


  /**
   * Enumeration of quality levels. 
   */
  public enum Quality {
    DEV, BETA, STABLE;

    public static Quality getByBranch(String branch) {
      // An empty branch counts as STABLE. A null branch throws NullPointerException.
      if (branch.isEmpty() || "STABLE".equalsIgnoreCase(branch)) {
        return STABLE;
      }
      else if ("BETA".equalsIgnoreCase(branch)) {
        return BETA;
      }
      else {
        return DEV;
      }
    }

    /**
     * The level follows declaration order, DEV 0, BETA 1, STABLE 2, so reordering the constants
     * changes the levels.
     */
    public int level() {
      return ordinal();
    }
  }


  /**
   * Enumeration of build STATES.
   */
  public enum State {
    BETA("BETA"),

    INTERNAL_RELEASE("INRE"),

    NOT_APPROVED("NOTA"),

    RELEASE_CANDIDATE("RCND"),

    RELEASE("REL"),

    REVOKED("REVK"),

    REGRESSION("RGRS"),

    UNIT_TESTED("UTST");

    private final String _qaIdent;
    private State(final String qaIdentifier) {
      this._qaIdent = qaIdentifier;
    }
    public static State getByQaIdentifier(final String qaIdentifier) {
      for (final State state : values()) {
        if (state._qaIdent.equals(qaIdentifier)) {
          return state;
        }
      }
      // This returns null for an unknown identifier instead of throwing.
      return null;
    }
  }
  
  
  /**
   * Enumeration of release modes
   */
  public enum Mode {
    LEGACY, RISO, LEGACY_AND_RISO
  }


  /**
   * Creates an instance of this object using the given parameters.
   * WARNING: {@link BuildInfo}-instances created by this constructor won't contain any information about the Riso-mode!<br>
   * For Riso projects, use {@link #BuildInfo(int, int, String, int, String, State, Mode)} instead.
   *
   * @param major  The major version.
   * @param minor  The minor version.
   * @param branch The branch name.
   * @param build  The build number.
   * @param url    The url to build related information.
   */
  public BuildInfo( final int major, final int minor, final String branch, final int build, final String url ) {
    _major = major;
    _minor = minor;
    _branch = branch;
    _build = build;
    _release = _getReleaseFromBuildNumber(_build);
    _state = State.UNIT_TESTED;
    _url = url;

    _mode = Mode.LEGACY;
  }


  /**
   * Creates an instance of this object using the given parameters.
   *
   * @param major  The major version.
   * @param minor  The minor version.
   * @param branch The branch name.
   * @param build  The build number.
   * @param url    The url to build related information.
   * @param state  The build state.
   * @param mode   The release mode.
   */
  public BuildInfo( final int major, final int minor, final String branch, final int build, final String url, final State state, final Mode mode ) {
    _major = major;
    _minor = minor;
    _branch = branch;
    _build = build;
    _release = _getReleaseFromBuildNumber(_build);
    _state = state;
    _url = url;
    _mode = mode;
  }


  /**
   * Creates an instance of this object using the given parameters.
   */
  public BuildInfo( final int major, final int minor, final String branch, final int build, final int release, final State state, final Mode mode, final String url ) {
    _major = major;
    _minor = minor;
    _branch = branch;
    _build = build;
    _release = release;
    _state = state;
    _url = url;
    _mode = mode;
  }


  /**
   * Query the major release version of the server
   *
   * @return major version number of server
   */
  public int getMajor() {
    return _major;
  }


  /**
   * Query the minor release version of the server
   *
   * @return minor version number of server
   */
  public int getMinor() {
    return _minor;
  }


  /**
   * Query the build number of the server
   *
   * @return build number of server
   */
  public int getBuild() {
    return _build;
  }


  /**
   * Query the branch version of the server
   *
   * @return branch version of server
   */
  public String getBranch() {
    return _branch;
  }


  /**
   * @return The product release.
   */
  public int getRelease() {
    return _release;
  }


  /**
   * Query the state of the build.
   *
   * @return build state.
   */
  public State getState() {
    return _state;
  }


  /**
   * Query the url of the server
   *
   * @return URL of server
   */
  public String getUrl() {
    return _url;
  }


  public Quality getQuality() {
    return Quality.getByBranch(_branch);
  }


  public Mode getMode() {
    return _mode;
  }


  /**
   * Builds below 100 give release 0. Otherwise the build is divided by 100 in integer division, so
   * build 2345 gives release 23.
   */
  private static int _getReleaseFromBuildNumber( final int build ) {
    int release = 0;
    if ( build > 99 ) {
      release = build / 100;
    }
    return release;
  }


  @Override
  public int hashCode() {
    // The release is left out here. It is derived from the build in most constructors, and equal
    // objects still hash alike. A null branch throws NullPointerException in both this method and
    // equals.
    return _major ^ _minor ^ _branch.hashCode() ^ _build;
  }


  @Override
  public boolean equals( final Object o ) {
    if ( this == o ) {
      return true;
    }

    if ( o instanceof BuildInfo ) {
      final BuildInfo b = (BuildInfo) o;
      // The state, url and mode are ignored, so two builds that differ only in those compare as
      // equal.
      return ( _major == b.getMajor() ) && ( _minor == b.getMinor() ) && ( _release == b.getRelease() ) && _branch.equals( b.getBranch() ) && ( _build == b.getBuild() );
    }
    else {
      return false;
    }
  }


  @Override
  public int compareTo(final BuildInfo b) {
    // Subtraction works as a comparison only while the differences stay within int range. Very
    // large values of opposite sign could overflow and flip the result. The branch is not
    // compared, so compareTo can return 0 for objects that equals treats as different.
    int i = _major - b.getMajor();
    if (i != 0) {
      return i;
    }
    i = _minor - b.getMinor();
    if (i != 0) {
      return i;
    }
    i = _release - b.getRelease();
    if (i != 0) {
      return i;
    }
    i = _build - b.getBuild();
    if (i != 0) {
      //noinspection ConstantConditions
      return i;
    }
    return 0;
  }


  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append( _major );
    sb.append( '.' ).append( _minor );
    sb.append( '_' ).append( _branch );
    sb.append( '.' ).append( _build );
    sb.append( '_' ).append( 'R' ).append( _release );
    return sb.toString();
  }

  public String getHumanReadableVersionString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(_major);
    sb.append('.').append(_minor);
    sb.append(' ').append('R').append(_release);
    sb.append('-').append(_build);
    sb.append(" (").append(getQuality()).append(')');
    return sb.toString();
  }


  /**
   * Convert this build info to byte array. The counterpart to BuildInfo is the method {@link BuildInfo#fromByteArray}.
   *
   * @return byte array version of build info.
   */
  public byte[] toByteArray() {
    try {
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      final DataOutputStream dout = new DataOutputStream( bout );

      // negative serial version marks the versioned format
      dout.writeInt( (int) -serialVersionUID );
      dout.writeInt( _major );
      dout.writeInt( _minor );
      dout.writeInt( _release );
      dout.writeUTF( _branch );
      dout.writeInt( _build );
      // The state and mode are written by their enum names. Renaming a constant breaks the reading
      // of data already stored.
      dout.writeUTF( _state.name() );
      // writeUTF throws NullPointerException on a null url or branch. The one-argument-less
      // constructor only accepts what it is given, so the callers must supply non-null values.
      dout.writeUTF( _url );
      dout.writeUTF( _mode.name() );

      dout.close();
      return bout.toByteArray();
    }
    catch ( IOException e ) {
      throw new IllegalStateException( e );
    }
  }


  /**
   * Convert this build info to a transferable string. The counterpart to BuildInfo is the method {@link BuildInfo#fromTransferString(String)}.
   *
   * @return Base64 coded string version of build info.
   */
  public String toTransferString() {
    return Base64.encode( toByteArray(), false );
  }


  /**
   * Create the build info from a byte array.
   *
   * @param bytes Byte array generated from the build info .
   * @return BuildInfo instance.
   */
  public static BuildInfo fromByteArray( final byte[] bytes ) {
    try {
      final DataInputStream din = new DataInputStream( new ByteArrayInputStream( bytes ) );

      final long version;
      int major = din.readInt();
      // A positive first int means a version 1 stream, where that int is already the major. A
      // major of 0 falls into the else branch and is read as version 0.
      if ( major > 0 ) {
        version = 1;
      }
      else {
        version = -major;
        major = din.readInt();
      }

      if ( version > serialVersionUID ) {
        throw new IllegalStateException( "Unknown serival version: " + version );
      }

      final int minor = din.readInt();
      final int release = din.readInt();
      final String branch = din.readUTF();
      final int build = din.readInt();
      // The valueOf call throws IllegalArgumentException on an unknown name, and this is not
      // wrapped in IllegalStateException.
      final State state = State.valueOf( din.readUTF() );
      final String url = din.readUTF();
      final Mode mode;
      // Only version 2 and later carry the mode. Older data defaults to LEGACY.
      if ( version > 1 ) {
        mode = Mode.valueOf( din.readUTF() );
      }
      else {
        mode = Mode.LEGACY;
      }

      din.close();

      return new BuildInfo( major, minor, branch, build, release, state, mode, url );
    }
    catch ( IOException e ) {
      throw new IllegalStateException( e );
    }
  }


  /**
   * Create the build info from transferable string.
   *
   * @param string Transferable string generated from the build info (see {@link BuildInfo#toTransferString()}).
   * @return BuildInfo instance.
   */
  public static BuildInfo fromTransferString( final String string ) {
    return fromByteArray( Base64.decode( string ) );
  }


  /**
   * Create the build info from a version string.
   *
   * @param version Version string to be parsed for build info.
   * @return BuildInfo instance, or <code>null</code> if the string cannot be parsed.
   */
  public static BuildInfo fromVersionString( final String version ) {
    if ( version != null ) {
      // This accepts strings like "5.2_BETA.1234" or "5.2.1234.7". The optional fifth group is
      // matched but ignored. The anchors mean find behaves like a full match.
      final Pattern pattern = Pattern.compile( "^(\\d+)\\.(\\d+)(?:_([A-Z]+))?\\.(\\d+)(?:\\.(\\d+))?$" );
      final Matcher matcher = pattern.matcher( version );

      if ( matcher.find() ) {
        // The digit groups can exceed the int range. In that case parseInt throws
        // NumberFormatException instead of this method returning null.
        final int major = Integer.parseInt( matcher.group( 1 ) );
        final int minor = Integer.parseInt( matcher.group( 2 ) );
        final String branch = NullSafe.nvl( matcher.group( 3 ), "" );
        final int build = Integer.parseInt( matcher.group( 4 ) );
        // The branch becomes "" when it is absent, which Quality maps to STABLE. The state is
        // always UNIT_TESTED and the mode is always LEGACY.
        return new BuildInfo( major, minor, branch, build, "" );
      }
    }
    return null;
  }

}
