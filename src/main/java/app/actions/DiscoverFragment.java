/*
 * Fragment for the discover tab. It inflates its layout and opens the moments entry through
 * ActivityClickListener in mode 4, with this fragment as the target.
 */
package app.actions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvonia.oldchat.re.R;

public final class DiscoverFragment extends android.support.v4.app.Fragment {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);
        view.findViewById(R.id.discover_entry_moments).setOnClickListener(new ActivityClickListener(4, this));
        return view;
    }
}
