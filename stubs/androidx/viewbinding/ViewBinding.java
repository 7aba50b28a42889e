// Stands in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding, not in the
// registries reached here): the interface that colorpickerview's generated dialog binding implements.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
