// Stand-in for the host program, which is not rebuilt: its settings screen, on the console.
package pexit;

import java.util.Vector;

public class Configurator {
    /**
     * For each record its label (element 6) and current value; a line typed sets it, as a Long
     * where element 5 holds a number; an empty line keeps it.
     */
    public Configurator(java.awt.Container parent, Vector records, SimpleParameters params) {
	try {
	    for (int i=0; i<records.size(); i++) {
		Object[] rec=(Object[]) records.elementAt(i);
		System.out.print(rec[6]+"["+params.getParameter(rec[4])+"] ");
		String line=Main.in.readLine();
		if (line==null || line.equals(""))
		    continue;
		params.setParameter(rec[4], rec[5] instanceof Number?(Object) Long.valueOf(line.trim()):line);
	    }
	} catch (java.io.IOException e) {
	}
    }
}
