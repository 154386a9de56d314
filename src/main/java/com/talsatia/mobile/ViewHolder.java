/*
 * Package-private holder for a single TextView reference, with no behaviour.
 */
package com.talsatia.mobile;

import android.widget.TextView;

class ViewHolder {
	TextView textView;
}
