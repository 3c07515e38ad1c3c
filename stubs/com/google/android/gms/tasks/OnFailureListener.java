// Stand-in for Play services' OnFailureListener (Google Play services, not served here): called with a failed task's exception.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
