// Stand-in for Play services' OnCompleteListener (Google Play services, not served here): called with a finished task.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
