#!/bin/sh
# Prints /dev/<name> for each tty whose USB device is Paytm's QR display (vendor 04d8, product 000a)
for tty in /sys/class/tty/*
do
	[ -e "$tty/device" ] || continue
	dev=$(readlink -f "$tty/device")
	while [ -n "$dev" ] && [ "$dev" != "/sys" ]
	do
		if [ -f "$dev/idVendor" ]
		then
			if [ "$(cat "$dev/idVendor")" = "04d8" ] && [ "$(cat "$dev/idProduct")" = "000a" ]
			then
				echo "/dev/${tty##*/}"
			fi
			break
		fi
		dev=${dev%/*}
	done
done
