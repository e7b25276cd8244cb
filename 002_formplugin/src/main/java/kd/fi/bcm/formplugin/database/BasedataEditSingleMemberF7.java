package kd.fi.bcm.formplugin.database;

public class BasedataEditSingleMemberF7 {

}
