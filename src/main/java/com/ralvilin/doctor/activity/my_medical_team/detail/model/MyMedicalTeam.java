/*
 * Serializable data holder for one medical team: its opened services, member doctors, remark, icon
 * and background icon, group id and name, and the current doctor's position code. The getters and
 * setters store and return values with no checks. The only derived value is isGroupOwner, which
 * reads position. OnlineInquiryActivity posts a new, empty instance on EventBus.
 */
package com.ralvilin.doctor.activity.my_medical_team.detail.model;

import java.io.Serializable;
import java.util.List;

/**
 * 我的医疗团队
 */

public class MyMedicalTeam implements Serializable{
  /**
   * 医生在诊所的职位, 1-创建者, 0-非创建者
   */
  private String position;
  /**
   * Null until setServices is called. The getter returns this same list reference, so a caller's
   * changes to the list are seen here.
   */
  private List<MedicalService> services;
  /**
   * Null until setDoctors is called. As with services, the getter returns the stored reference.
   */
  private List<MyMedicalMember> doctors;
  private String remark;
  private  String icon;
  private String bgicon;

  private String doctorGroupId;
  private String doctorGroupName;

  public String getBgicon() {
    return bgicon;
  }

  public String getDoctorGroupId() {
    return doctorGroupId;
  }

  public String getDoctorGroupName() {
    return doctorGroupName;
  }

  public List<MyMedicalMember> getDoctors() {
    return doctors;
  }

  public String getIcon() {
    return icon;
  }

  public String getPosition() {
    return position;
  }

  public String getRemark() {
    return remark;
  }

  public List<MedicalService> getServices() {
    return services;
  }

  /**
   * True only for the exact string "1". Null, "0" or any other text such as " 1" gives false.
   */
  public boolean isGroupOwner(){
    // Needed because the next line calls equals on position itself.
    if(position == null) return false;
    if(position.equals("1")){      return true;    }
    return false;
  }

  public void setBgicon(String bgicon) {
    this.bgicon = bgicon;
  }

  public void setDoctorGroupId(String doctorGroupId) {
    this.doctorGroupId = doctorGroupId;
  }

  public void setDoctorGroupName(String doctorGroupName) {
    this.doctorGroupName = doctorGroupName;
  }

  public void setDoctors(List<MyMedicalMember> doctors) {
    this.doctors = doctors;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }

  public void setServices(List<MedicalService> services) {
    this.services = services;
  }
}
