/*
 * Lets reflectively loaded classes decide, on each call, whether the chain sends the original
 * request or a replacement. It looks up a class through u1fbe$u674, calls a static method on it to
 * get an instance, and asks that instance for a boolean. When the boolean is true, a Request
 * returned by a static method of a second looked-up class is sent instead. Exceptions from the
 * reflective calls are unwrapped and rethrown unchecked.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import unnamed.u1fbe$u674;

public final class ReflectiveInterceptor implements Interceptor {

  @Override
  public final Response intercept(Chain chain) throws IOException {
    try {
      Object instance;
      try {
        instance = u1fbe$u674.ͺ("\u02c9").getMethod("\u02ca", (Class<?>[]) null).invoke(null, (Object[]) null);
      } catch (Throwable e) {
        // getCause unwraps an InvocationTargetException, so the invoked method's own exception is
        // rethrown; when the cause is null, throw null raises a NullPointerException.
        throw e.getCause();
      }

      boolean replaceRequest;
      try {
        // The result is unboxed from Boolean, so a null return fails here with a
        // NullPointerException.
        replaceRequest = (Boolean) u1fbe$u674.ͺ("\u02c9").getMethod("\u02bc", (Class<?>[]) null)
            .invoke(instance, (Object[]) null);
      } catch (Throwable e) {
        throw e.getCause();
      }

      if (replaceRequest) {
        Request request;
        try {
          request = (Request) u1fbe$u674.ͺ("com.mirovel.mobile.sdk.android.library.interceptor.\u02cb")
              .getMethod("\u02ca", (Class<?>[]) null).invoke(null, (Object[]) null);
        } catch (Throwable e) {
          throw e.getCause();
        }

        return chain.proceed(request);
      }

      return chain.proceed(chain.request());
    } catch (Throwable undeclared) {
      // sneakyThrow never returns, and its return type lets this be written as a throw statement.
      throw sneakyThrow(undeclared);
    }
  }

  // Rethrows any throwable without having to declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
