// Stand-in for the Mimopay SDK's callback (the real SDK can't be had here).
package com.mimopay;

import java.util.ArrayList;

public interface MimopayInterface {
	void onReturn(String status, ArrayList<String> details);
}
