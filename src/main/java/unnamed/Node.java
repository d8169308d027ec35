package unnamed;

/**
 * Plain field holder, where next chains nodes into a singly linked list.
 */
final class Node {

    int key;
    int hash;
    int mask;
    Node next;
    int count;
}
