/*
 * Adds the variable name, MIB variable name and message parameters to a SQLDataException, and is
 * built only through create. create loads the metadata for the MIB variable's namespace and fills
 * its attribute description with the parameters through MessageFormat. If that raises a
 * SQLException, the raw MIB variable name stands in for the description. Both paths set an empty
 * SQL state and the EXTENDED_ERROR vendor code.
 */
package hmi.network.sql_lite;

import hmi.network.mib.ObjectName;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.text.MessageFormat;

public class SQLExtendedErrorException extends SQLDataException {
	private final String mibVariableName;

	private final String[] parameter;

	private final String variableName;

	private SQLExtendedErrorException(String reason, String sqlState, int vendorCode,
	        String variableName, String mibVariableName, String[] parameter) {
		super(reason, sqlState, vendorCode);
		this.mibVariableName = mibVariableName;
		this.variableName = variableName;
		this.parameter = parameter;
	}

	static SQLExtendedErrorException create(MetaData metaData, String variableName,
	        String mibVariableName, String error, String[] parameter) {
		try {
			// The namespace must be loaded before getMib can find the attribute.
			metaData.load(new ObjectName(mibVariableName).getNamespace());
			// Each {n} in the description takes parameter[n]: "Value {0} too large" with ["5"]
			// yields "Value 5 too large Variable: v, error: e".
			String msg = MessageFormat.format(metaData.getMib()
			        .getMibAttribute(new ObjectName(mibVariableName)).getFormatedDescription(),
			        (Object[]) parameter);
			String reason =
			        msg + " Variable: " + variableName + ", error: " + error;
			return new SQLExtendedErrorException(reason, "",
			        VendorCodeError.Error.EXTENDED_ERROR.getCode(), variableName,
			        mibVariableName, parameter);
		} catch (SQLException e) {
			String reason =
			        mibVariableName + " Variable: " + variableName + ", error: " + error;
			return new SQLExtendedErrorException(reason, "",
			        VendorCodeError.Error.EXTENDED_ERROR.getCode(), variableName,
			        mibVariableName, parameter);
		}
	}

	public String getMibVariableName() {
		return mibVariableName;
	}

	public String getVariableName() {
		return variableName;
	}

	/**
	 * Returns the array held since construction, the same one passed to create.
	 */
	public String[] getParameter() {
		return parameter;
	}
}
