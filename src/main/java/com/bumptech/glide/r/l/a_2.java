package com.bumptech.glide.r.l;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
  /**
   * Shared resetter that ignores its argument, so one instance can serve pools of any type.
   */
  private static final g_2<Object> a =
      new g_2<Object>() {
        @Override
        public void a(Object object) {
          // Do nothing.
        }
      };

  /**
   * Pools of f_2 types reset nothing on release; the wrapper still updates the state returned by
   * k().
   */
  private static <T extends f_2> b.g.j.e_2<T> a(b.g.j.e_2<T> pool, d_2<T> factory) {
    return b(pool, factory, a_2.<T>c());
  }

  private static <T> b.g.j.e_2<T> b(
      b.g.j.e_2<T> pool, d_2<T> factory, g_2<T> resetter) {
    return new e_2<>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  private static <T> g_2<T> c() {
    // The unchecked cast holds because this resetter never reads its argument.
    return (g_2<T>) a;
  }

  /**
   * Interface that creates instances of its generic type.
   *
   * @param <T> The type of object created by this factory.
   */
  public interface d_2<T> {
    /** Creates a new instance of the generic type. */
    T a();
  }

  /** Pooled objects whose state is tracked while they move in and out of a pool. */
  public interface f_2 {
    c_2 k();
  }

  /** Returns a new pool with the given maximum size that creates objects with the given factory. */
  public static <T extends f_2> b.g.j.e_2<T> d(int size, d_2<T> factory) {
    return a(new b.g.j.g_2<T>(size), factory);
  }

  /**
   * Returns a new pool with a default size of 20 that creates and resets new {@link List}s.
   *
   * @param <T> The type of object the list will contain.
   */
  public static <T> b.g.j.e_2<List<T>> e() {
    // Default capacity is 20 lists.
    return f(20);
  }

  /**
   * Returns a new pool with the given maximum pool size that creates and resets new {@link List}s.
   *
   * @param size The maximum size of the pool.
   * @param <T> The type of object the list will contain.
   */
  public static <T> b.g.j.e_2<List<T>> f(int size) {
    return b(
        new b.g.j.g_2<List<T>>(size),
        new d_2<List<T>>() {
          @Override
          public List<T> a() {
            return new ArrayList<>();
          }
        },
        new g_2<List<T>>() {
          @Override
          public void a(List<T> object) {
            // Lists are emptied before going back, so an acquired list always starts empty.
            object.clear();
          }
        });
  }

  /**
   * Resets objects before returning them to the pool.
   *
   * @param <T> The type of object being stored in the pool.
   */
  public interface g_2<T> {
    /**
     * Reset the given object before returning it to the pool.
     *
     * @param object The object to reset.
     */
    void a(T object);
  }

  /**
   * Wraps a pool so that acquire never returns null and every release resets the instance first.
   */
  private static final class e_2<T> implements b.g.j.e_2<T> {
    private final b.g.j.e_2<T> c;
    private final d_2<T> a;
    private final g_2<T> b;

    e_2(b.g.j.e_2<T> pool, d_2<T> factory, g_2<T> resetter) {
      this.c = pool;
      this.a = factory;
      this.b = resetter;
    }

    @Override
    public T b() {
      // The inner pool returns null when empty; the factory then creates a fresh instance.
      T result = c.b();
      if (result == null) {
        result = a.a();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // Acquire sets the tracked state with false and release sets it with true.
      if (result instanceof f_2) {
        ((f_2) result).k().b(false);
      }
      return result;
    }

    @Override
    public boolean a(T instance) {
      if (instance instanceof f_2) {
        ((f_2) instance).k().b(true);
      }
      // The reset runs even when the inner pool is full and rejects the instance; the boolean
      // result reports whether it was kept.
      b.a(instance);
      return c.a(instance);
    }
  }
}
