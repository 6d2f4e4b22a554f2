/*
 * Contract for a component that generates machine binaries, reports progress through a listener,
 * and returns the resulting executable file.
 */
package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Listener;
import com.adobe.air.SDKDamagedException;

import java.io.File;
import java.io.IOException;

public interface IAOTCompiler  {
	void setListener(Listener listener);
	void generateMachineBinaries() throws IOException, InvalidInputException, SDKDamagedException;
	File getExecutable();
}
