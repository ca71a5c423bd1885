/*
 * Orders TaskImpl objects by one field of their DTOs, chosen by a Mode fixed at construction. The
 * instance compare delegates to the static compare, so callers can also sort by a mode without
 * creating a comparator.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.firstspirit.server.taskmanagement.dto.TaskDTO;

import java.util.Comparator;

public class TaskImplComparator implements Comparator<TaskImpl> {
  public static enum Mode { CREATION_TIME, CREATOR_NAME, NODE_ID, NODE_NAME }
  
  private final Mode _mode;
  
  public TaskImplComparator(final Mode mode) {
    _mode = mode;
  }

  public int compare(final TaskImpl t1, final TaskImpl t2) {
    return compare(_mode, t1, t2);
  }
  
  /**
   * A null mode makes the enum switch throw a NullPointerException. The default branch returns 0
   * only for a mode that has no case.
   */
  public static int compare(final TaskImplComparator.Mode mode, final TaskImpl t1, final TaskImpl t2) {
    final TaskDTO dto1 = t1.getDto();
    final TaskDTO dto2 = t2.getDto();
    switch (mode) {
      case CREATION_TIME: return compare(dto1.getOpeningTime(), dto2.getOpeningTime());
      case CREATOR_NAME:  return compareToIgnoreCase(dto1.getCreatorName(), dto2.getCreatorName());
      // The first data key value overrides the node id when it is a Number. For example, a DTO
      // with node id 7 and data keys [42L] sorts as 42, while one with keys ["x"] sorts as 7.
      case NODE_ID:       {
        long l1 = dto1.getNodeId();
        if (dto1.getDataKeyValues() != null && dto1.getDataKeyValues().length > 0 && dto1.getDataKeyValues()[0] instanceof Number) {
          l1 = ((Number)dto1.getDataKeyValues()[0]).longValue();
        }
        long l2 = dto2.getNodeId();
        if (dto2.getDataKeyValues() != null && dto2.getDataKeyValues().length > 0 && dto2.getDataKeyValues()[0] instanceof Number) {
          l2 = ((Number)dto2.getDataKeyValues()[0]).longValue();
        }
        return compare(l1, l2);
      }
      case NODE_NAME:     return compareToIgnoreCase(dto1.getNodeName(), dto2.getNodeName());
      default:            return 0;
    }
  }

  /**
   * Returns only -1, 0 or 1. For example, (3, 5) gives -1 and (5, 5) gives 0, with no subtraction
   * that could overflow for large ids.
   */
  private static int compare(final long l1, final long l2) {
    if (l1 < l2) {
      return -1;
    } else if (l1 == l2) {
      return 0;
    }
    return 1;    
  }

  /**
   * Nulls sort before any string and two nulls are equal. For example, (null, "a") gives -1 and
   * ("a", null) gives 1.
   */
  private static int compareToIgnoreCase(final String s1, final String s2) {
    if ((s1 == null) || (s2 == null)) {
      if (s1 != null) {
        return 1;
      }
      if (s2 != null) {
        return -1;
      }
      return 0;
    }
    return s1.compareToIgnoreCase(s2);
  }
}
