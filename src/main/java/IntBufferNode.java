/**
 * Singly linked chain of int arrays; nodes are spliced in after an anchor, unlinked one at a time,
 * or torn down from a node to the tail.
 */
final class IntBufferNode {
  int[] values;
  IntBufferNode next;

  IntBufferNode(int[] values) {
    this.values = values;
    this.next = null;
  }

  public final void clearChain() {
    IntBufferNode node = this;
    while(node != null) {
      IntBufferNode dead = node;
      node = node.next;
      dead.values = null;
      dead.next = null;
    }
  }

  /**
   * Drops only the following node's array and bypasses it; this node keeps its own array and link.
   */
  public final void removeNext() {
    if(next == null) { // nothing to do
      return;
    }
    next.values = null;
    next = next.next;
  }

  public static IntBufferNode insertAfter(int[] values, IntBufferNode anchor) {
    // insert after
    IntBufferNode newNode = new IntBufferNode(values);
    // Copies the anchor's old successor before relinking, so the rest of the chain stays
    // reachable.
    newNode.next = anchor.next;
    anchor.next = newNode;
    return newNode;
  }
}
