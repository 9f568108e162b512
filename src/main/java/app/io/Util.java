package app.io;

import java.util.ArrayDeque;
import java.util.Queue;

final class Util {

  private Util() {}

  // An empty queue sized for that many items.
  static <T> Queue<T> createQueue(int size) {
    return new ArrayDeque<>(size);
  }
}
