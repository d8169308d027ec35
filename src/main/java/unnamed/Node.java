package unnamed;

/**
 * Plain field holder, where previous chains nodes into a singly linked list.
 */
final class Node {

    int steps;
    int x;
    int y;
    Node previous;
    int estimate;
}
