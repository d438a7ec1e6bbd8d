package de.pritevel.fs.converter.listener;

/**
 * Interface zum Anhängen von Listenern, um Log-Ausgaben (meinst UI) zu bedienen.
 */
public interface LogListener {

	/**
	 * LogListener anhängen.
	 * @param l Listener-Objekt.
	 * @return true, wenn der Listener hinzugefügt wurde.
	 */
	boolean addLogListener(LogListener l);

	/**
	 * LogListener entfernen.
	 * @param l Listener-Objekt.
	 * @return true, wenn der Listener entfernt wurde.
	 */
	boolean removeLogListener(LogListener l);

	/**
	 * String in Log-Ausgabe einfügen.
	 * @param s Log-String.
	 */
	void log(String s);

}
