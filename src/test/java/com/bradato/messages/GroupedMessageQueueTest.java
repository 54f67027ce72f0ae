/*
 * Builds Commit trees in which root gives a message a new GroupedMessageId for a group and child
 * attaches a message below its parent with addMessageToGroup. The tests insert such messages out
 * of order and check that insert returns true once, only when the last missing message of the
 * group arrives, and that a repeated message is not counted twice. They also check that next hands
 * the messages out in id order, parent before its children and children before later siblings, and
 * that a message of another group or with no group is refused with IllegalArgumentException.
 */
package com.bradato.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.model.BradatoException;

import java.util.NoSuchElementException;

import org.junit.Test;

/**
 * GroupedMessageQueue keeps one group's messages in id order, tells when every message of the
 * group is there, and hands them out in that order.
 */
public class GroupedMessageQueueTest {

  private static Commit root(String group) {
    Commit root = new Commit();
    root.setGroupedMessageId(new GroupedMessageId(group));
    return root;
  }

  private static Commit child(Commit parent) {
    Commit child = new Commit();
    parent.addMessageToGroup(child);
    return child;
  }

  @Test
  public void testCompleteGroupInIdOrder() throws BradatoException {
    // root has children 1 and 2; 1 has child 1.1.
    Commit root = root("g");
    Commit one = child(root);
    Commit two = child(root);
    Commit oneOne = child(one);

    GroupedMessageQueue queue = new GroupedMessageQueue();
    assertFalse(queue.insert(root));
    assertFalse(queue.insert(two));
    assertFalse(queue.insert(oneOne));
    // two is inserted a second time; the size stays 3 (root, two, oneOne), so duplicates are
    // dropped.
    assertFalse(queue.insert(two));
    assertEquals(3, queue.size());
    // one is the last missing message, so this insert completes the group.
    assertTrue(queue.insert(one));
    assertEquals(4, queue.copyContents().size());

    // Id order is depth-first: 1.1 comes right after its parent 1 and before 2.
    for (Commit expected : new Commit[] {root, one, oneOne, two}) {
      assertSame(expected, queue.next());
    }
    assertTrue(queue.isEmpty());
    assertTrue(queue.copyContents().isEmpty());
    try {
      // next on an empty queue throws NoSuchElementException and leaves the size at 0.
      queue.next();
      fail("next on an empty queue");
    } catch (NoSuchElementException e) {
      assertEquals(0, queue.size());
    }
  }

  @Test
  public void testMissingGrandchildLeavesGroupIncomplete() throws BradatoException {
    Commit root = root("g");
    Commit one = child(root);
    Commit two = child(root);
    // The grandchild is created but never inserted, so the group stays incomplete even with all of
    // root's children in.
    child(one);

    GroupedMessageQueue queue = new GroupedMessageQueue();
    queue.insert(root);
    queue.insert(one);
    assertFalse(queue.insert(two));
  }

  @Test
  public void testRejectsOtherGroupsAndUngroupedMessages() throws BradatoException {
    GroupedMessageQueue queue = new GroupedMessageQueue();
    // A lone root with no children is a complete group on its own.
    assertTrue(queue.insert(root("g")));
    // The first message has group "h" rather than "g"; the second has no GroupedMessageId at all.
    for (Commit msg : new Commit[] {root("h"), new Commit()}) {
      try {
        queue.insert(msg);
        fail("inserted " + msg.getGroupedMessageId());
      } catch (IllegalArgumentException e) {
        assertEquals(1, queue.size());
      }
    }
  }
}
