/*
 * Records one account operation as its service index, amount, check number and the two account
 * numbers, and renders it as a Document for the history response built by ServiceHelper. Which
 * fields appear in the document depends on the operation, and fields that do not apply to it are
 * left out.
 */
package com.sample.server;

import com.sample.document.Document;
import com.sample.document.Field;

class ServiceHistory
{
   int _serviceIndex;
   double _amount;
   int _checkNo;
   long _fromAccount;
   long _toAccount;

   public ServiceHistory(int serviceIndex, double amount, int checkNo, long fromAccount, long toAccount)
   {
      _serviceIndex = serviceIndex;
      _amount = amount;
      _checkNo = checkNo;
      _fromAccount = fromAccount;
      _toAccount = toAccount;
   }

   public Document toDocument()
   {
      Document output = new Document();
      output.addField(new Field("ServiceType", Repository.serviceList[_serviceIndex]));
      // Indices 1 and 2 (balance, history) fall to default and yield only ServiceType; for index 5
      // with check 17 and amount 25.0, the fields are ServiceType, ToAccount, CheckNumber 17 and
      // Amount 25.0.
      switch(_serviceIndex)
      {
         case 0: // deposit
            output.addField(new Field("ToAccount", new Long(_toAccount)));
            // A check number of zero or less leaves CheckNumber out, so cash deposits show no
            // check, while clear and bounce always include it.
            if (_checkNo > 0)
            {
               output.addField(new Field("CheckNumber", new Integer(_checkNo)));
            }
            output.addField(new Field("Amount", new Double(_amount)));
            break;

         // A withdraw reports only the source account; _toAccount is ignored here.
         case 3: // withdraw
            output.addField(new Field("FromAccount", new Long(_fromAccount)));
            output.addField(new Field("Amount", new Double(_amount)));
            break;

         case 4: // transfer
            output.addField(new Field("FromAccount", new Long(_fromAccount)));
            output.addField(new Field("ToAccount", new Long(_toAccount)));
            output.addField(new Field("Amount", new Double(_amount)));
            break;

         case 5: // clear check
         case 6: // bounce check
            output.addField(new Field("ToAccount", new Long(_toAccount)));
            output.addField(new Field("CheckNumber", new Integer(_checkNo)));
            output.addField(new Field("Amount", new Double(_amount)));
            break;

         default:
            break;
      }

      return output;
   }

}
