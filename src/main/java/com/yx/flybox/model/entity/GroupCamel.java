/*
 * Group read from the capitalised Id, Desc and Name keys. toGroup copies them into the lower-case
 * Group fields and returns this same object.
 */
package com.yx.flybox.model.entity;

import com.yx.flybox.model.Group;

public class GroupCamel extends Group {
    public String Id;
    public String Desc;
    public String Name;

    public Group toGroup(){
        this.id=this.Id;
        this.desc=this.Desc;
        this.name=this.Name;
        return this;
    }

//    "Id": "ff8080815ece5de9015ecf28993f0072",
//            "Desc": "",
//            "Name": "群主资料群",

}
