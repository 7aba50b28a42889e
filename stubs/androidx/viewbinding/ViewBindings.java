// Stands in for androidx.viewbinding.ViewBindings (androidx.databinding:viewbinding, not in the
// registries reached here): the lookup that colorpickerview's generated bindings call.
package androidx.viewbinding;

import android.view.View;

public class ViewBindings {
    public static <T extends View> T findChildViewById(View rootView, int id) {
        // Unlike the library, this also matches rootView itself.
        return rootView.findViewById(id);
    }
}
