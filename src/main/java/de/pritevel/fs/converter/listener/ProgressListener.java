package de.pritevel.fs.converter.listener;

/**
 * Interface zum Bedienen von Listenern, die Fortschrittsbalken (UI) updaten.
 */
public interface ProgressListener {

	/**
	 * ProgressListener anhängen.
	 * @param l Listener-Objekt.
	 * @return true, wenn der Listener hinzugefügt wurde.
	 */
	boolean addProgressListener(ProgressListener l);

	/**
	 * ProgressListener entfernen.
	 * @param l Listener-Objekt.
	 * @return true, wenn der Listener entfernt wurde.
	 */
	boolean removeProgressListener(ProgressListener l);

	/**
	 * Integer-Wert für ProgressBar setzen.
	 * @param i Integerwert der Progressbar.
	 */
	void updateProgress(Integer i);

}
