package com.prineza.dictionary.bsd;

/**
 * The columns of a dictionary table that give each entry its id, parent, label and place.
 */
public class DictMapping {

	private String idCol;
	private String pidCol;
	private String labelCol;
	private String sequenceCol;
	private String depthCol;

	/**
	 * Mode 0: every row names its parent; a list may leave pidCol empty.
	 */
	public DictMapping(String idCol, String pidCol, String labelCol, boolean listType) {
		this.idCol = idCol;
		this.pidCol = pidCol;
		this.labelCol = labelCol;
	}

	/**
	 * Other modes: the code is the id and sequenceCol the sort; the parent is the entry one depth
	 * up whose code begins this code.
	 */
	public DictMapping(String codeCol, String sequenceCol, String labelCol, String depthCol) {
		this.idCol = codeCol;
		this.sequenceCol = sequenceCol;
		this.labelCol = labelCol;
		this.depthCol = depthCol;
	}

	public String getIdCol() {
		return idCol;
	}

	public String getPidCol() {
		return pidCol;
	}

	public String getLabelCol() {
		return labelCol;
	}

	public String getSequenceCol() {
		return sequenceCol;
	}

	public String getDepthCol() {
		return depthCol;
	}
}
