/*
 * Mutable holder for one roster student's SID, name and gender, shown in
 * ConfigStudentListAdapter's rows; the strings start empty and the SID at 0.
 */
package com.velnedor.hiteach.metadata;

public class StudentInfo {
	private int studentSID;
	private String studentName = "";
	private String gender = "";

	public int getStudentSID() {
		return studentSID;
	}

	public void setStudentSID(int studentSID) {
		this.studentSID = studentSID;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
}
